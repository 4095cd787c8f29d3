/*
 * Prepares the editor's working storage on start-up and builds the list of available themes from
 * `.mtpk` archives. initializeData checks the expansion file and the signing certificate, sweeps
 * the app directory and empties the temp, data and cache directories, then calls
 * loadInstalledThemes. loadInstalledThemes syncs the extracted theme folders in themesDir with
 * archives in the system theme folder and in Customize/Themes on external storage. It then reads
 * each theme's display name and preview image into ThemeBuilder.previewList and saves that list
 * through Prefs. Progress goes to the caller's Handler as what-0 messages carrying a String.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static helpers only; all state they touch lives in MainActivity.appState, ThemeBuilder and
 * Prefs.
 */
public class ThemeLoader
{
	/**
	 * Runs the full start-up sequence in a fixed order; any failure, checked or not, leaves
	 * through sneakyThrow unchanged, so callers see the original exception type without a throws
	 * clause.
	 */
	static void initializeData(Context context, android.support.v4.app.FragmentActivity activity, Handler handler)
	{
		try
		{
			PiracyChecker.enforceSignature(context);
			// The cast requires context to be a MainActivity. Starting the download does not stop
			// this method, so without the file the zip lookup below still fails and aborts.
			if (!MainActivity.hasExpansionFiles(context))
			{
				((MainActivity) context).startExpansionDownload();
			}
			// A null zip means the expansion file cannot be opened. The plain Exception is caught
			// below and rethrown as is.
			if (APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.flymethemeeditor.Expansion.ExpansionConfig.mainVersion, com.torbera.flymethemeeditor.Expansion.ExpansionConfig.patchVersion) == null)
			{
				throw new Exception("Can't get resources.");
			}
			handler.sendMessage(handler.obtainMessage(0, context.getString(R.string.load_initializing_data)));
			// Must run before loadInstalledThemes, which ends by writing the preview list through
			// Prefs.putGson.
			Prefs.initialize(activity.getApplicationContext(), "flyme_theme_editor", Context.MODE_PRIVATE);
			ThemeBuilder.resetAppData();
			// Both directories are created only when missing, so previously extracted themes in
			// themesDir survive a restart.
			if (!MainActivity.appState.appDir.exists()) FileUtils.resetDirectory(MainActivity.appState.appDir);
			if (!MainActivity.appState.themesDir.exists()) FileUtils.resetDirectory(MainActivity.appState.themesDir);
			// Deleting this folder drops it from the installed set, so if its archive is still in
			// the system or custom folder it is extracted again fresh below.
			if ((new File(MainActivity.appState.themesDir, "com.meizu.theme.model.default.mtpk")).exists()) FileUtils.deleteRecursively(new File(MainActivity.appState.themesDir, "com.meizu.theme.model.default.mtpk"));
			// Everything in appDir except themesDir is deleted. If appDir is not a directory,
			// listFiles returns null and the loop throws, which aborts initialization.
			for (final File f : MainActivity.appState.appDir.listFiles())
			{
				// Case-insensitive absolute-path match, so themesDir is kept even if its path
				// differs from the listed child only in letter case.
				if (!f.getAbsolutePath().equalsIgnoreCase(MainActivity.appState.themesDir.getAbsolutePath())) FileUtils.deleteRecursively(f);
			}
			// Kill the app if it is not signed with the expected certificate
			try
			{
				// Only the first signature is compared, and both sides are lowercased, so a
				// difference only in hex letter case still matches.
				if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) android.os.Process.killProcess(android.os.Process.myPid());
			}
			catch (PackageManager.NameNotFoundException e) { android.os.Process.killProcess(android.os.Process.myPid()); }
			// These directories are emptied after the appDir sweep, so they start empty on every
			// launch.
			FileUtils.resetDirectory(MainActivity.appState.tempDir);
			// Emptied here as well, so output left over from an earlier session's packing is gone
			// before the theme list is built.
			FileUtils.resetDirectory(new File(MainActivity.appState.appDir, "packed theme"));
			FileUtils.resetDirectory(MainActivity.appState.dataDir);
			// The cache location needs the context to resolve, unlike the other directories held
			// in appState.
			FileUtils.resetDirectory(MainActivity.appState.resolveCacheDir(context));
			// busy becomes true only at the end, so any earlier failure leaves it false.
			MainActivity.appState.currentThemeName = null;
			handler.sendMessage(handler.obtainMessage(0, context.getString(R.string.load_analysing_themes)));
			// Replaces ThemeBuilder.previewList, so this must finish before anything reads the
			// list.
			loadInstalledThemes(context, handler);
			MainActivity.appState.busy = true;
		}
		catch (Throwable e)
		{
			// sneakyThrow itself throws; the outer throw only lets this compile as an exit path.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Works in two phases: an archive sync whose exceptions are all swallowed, then a scan of
	 * whatever ends up in themesDir. A failed sync still yields a list built from the folders
	 * already on disk.
	 */
	static void loadInstalledThemes(Context context, Handler handler)
	{
		// A new list on every call, so entries from an earlier run never pile up.
		ThemeBuilder.previewList = new ArrayList<com.torbera.flymethemeeditor.ThemeEntry2>();
		handler.sendMessage(handler.obtainMessage(0, "Loading Installed themes"));
		try
		{
			// Same certificate check as in initializeData, done again before the scan starts.
			if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// Also used at the end as the source path for every entry, including themes that came from
		// the system folder.
		final File customThemesFolder = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Customize"), "Themes");
		final File systemThemesFolder = new File("/system/customizecenter/theme/mtpks/");
		// Any exception in this block skips the rest of the sync silently, leaving themesDir
		// partly synced.
		try
		{
			if (MainActivity.appState.themesDir != null && !MainActivity.appState.themesDir.exists()) FileUtils.resetDirectory(MainActivity.appState.themesDir);
			// If listFiles returns null, Arrays.asList throws and the catch below skips the whole
			// sync. A LinkedList is used because matches are removed from it by index.
			List<File> installed = new LinkedList(Arrays.asList(MainActivity.appState.themesDir.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File file)
					{
						// Folders without description.xml never land in installed, so they are
						// never deleted as stale; a same-named archive is just extracted again on
						// top of them.
						return file.isDirectory() && file.getName().toLowerCase().endsWith(".mtpk") && new File(file, "description.xml").exists();
					}
				})));
			// Stays null when the system folder is missing or unreadable; both the custom filter
			// and the merge below check for null.
			final File[] excluded = (systemThemesFolder.exists() && systemThemesFolder.canRead() ? systemThemesFolder.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File file)
					{
						// Only plain files count here, unlike installed, which holds extracted
						// directories.
						return file.isFile() && file.getName().toLowerCase().endsWith(".mtpk");
					}
				}) : null);
			// Themes in the custom folder that also exist as system themes are skipped
			File[] custom = customThemesFolder.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File file)
					{
						// A custom archive whose exact, case-sensitive name matches a system
						// archive is dropped, so each name appears once in available.
						if (file.isFile() && file.getName().toLowerCase().endsWith(".mtpk"))
						{
							if (excluded != null) for (File systemTheme : excluded)
								{
									if (systemTheme.getName().equals(file.getName())) return false;
								}
							return true;
						}
						return false;
					}
				});
			// System archives come first, then custom ones; this order sets the extraction order
			// and the progress count.
			List<File> available = new ArrayList<File>();
			if (excluded != null)
			{
				try
				{
					Collections.addAll(available, excluded);
				}
				catch (Exception e) {}
			}
			if (custom != null)
			{
				try
				{
					Collections.addAll(available, custom);
				}
				catch (Exception e) {}
			}
			// Drop themes that are already extracted; what remains in installed is stale
			if (available != null) for (int i = 0; i < (available.size()); i++)
			{
				File a = available.get(i);
				for (int j = 0; j < (installed.size()); j++)
				{
					File ins = installed.get(j);
					if (a.getName().equals(ins.getName()))
					{
						// Stepping i back rechecks the element that shifted into slot i, so no
						// archive is skipped.
						available.remove(i); i--;
						// Removed so a folder can match only one archive and is not deleted later
						// as stale.
						installed.remove(j);
						break;
					}
				}
			}
			try
			{
				// Everything left in installed has no source archive anymore and is deleted.
				for (File ins : installed)
				{
					FileUtils.deleteRecursively(ins);
				}
			}
			catch (Exception e) {}
			// Counts finished archives from zero. For the first of three, the message is the
			// resource text followed by "0/3)".
			int c = 0;
			for (File a : available)
			{
				handler.sendMessage(handler.obtainMessage(0, context.getString(R.string.load_reading_theme) + c + "/" + available.size() + ")"));
				File destFolder = new File(MainActivity.appState.themesDir, a.getName());
				// Creates the target folder before extraction; it is named after the archive,
				// including its .mtpk ending.
				FileUtils.ensureDirectory(destFolder);
				try
				{
					ArchiveHelper.extract(a, destFolder);
					// An extraction that produced nothing is removed, so the scan below does not
					// list an empty theme.
					if (destFolder.exists() && destFolder.listFiles().length == 0) FileUtils.deleteRecursively(destFolder);
				}
				catch (Exception e)
				{
					// A failed archive loses only its own partial folder; the loop moves on to the
					// next archive.
					FileUtils.deleteRecursively(destFolder);
					e.printStackTrace();
				}
				c++;
			}
		}
		catch (Exception e) {}
		try
		{
			if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// Lists every child of themesDir without a filter, so folders lacking description.xml
		// still become entries.
		if (MainActivity.appState.themesDir != null && MainActivity.appState.themesDir.exists() && MainActivity.appState.themesDir.listFiles().length > 0) for (File thFolder : MainActivity.appState.themesDir.listFiles())
		{
			// Fallback name if description.xml cannot be opened: the folder name through
			// FileUtils.stripExtension.
			String thName = FileUtils.stripExtension(thFolder.getName());
			File xmlDesc = new File(thFolder, "description.xml");
			try (InputStream inputXml = new FileInputStream(xmlDesc))
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(inputXml, "utf-8");
				int eventType = xpp.getEventType();
				// Reset only after the stream opened. A readable XML without an info name
				// attribute therefore leaves the name null, not the fallback.
				thName = null;
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_TAG)
					{
						String tagName = xpp.getName();
						if (tagName.equalsIgnoreCase("info"))
						{
							// The attribute name is matched case-insensitively, and the first
							// match wins.
							for (int index = 0; index < xpp.getAttributeCount(); index++)
							{
								if (xpp.getAttributeName(index).equalsIgnoreCase("name"))
								{
									thName = xpp.getAttributeValue(index);
									break;
								}
							}
						}
					}
					// Stops parsing at the first info tag that supplies a name.
					if (thName != null) break;
					eventType = xpp.next();
				}
			}
			catch (Exception e) {}
			File preview = null;
			try
			{
				// All candidates, the root thumbnails included, are checked only when a preview
				// subfolder exists. Earlier names in the chain win.
				if (thFolder.exists() && new File(thFolder, "preview").exists())
				{
					if (new File(new File(thFolder, "preview"), "lockscreen.jpg").exists()) preview = new File(new File(thFolder, "preview"), "lockscreen.jpg");
					else if (new File(new File(thFolder, "preview"), "lock screen.jpg").exists()) preview = new File(new File(thFolder, "preview"), "lock screen.jpg");
					else if (new File(new File(thFolder, "preview"), "lockscreen.png").exists()) preview = new File(new File(thFolder, "preview"), "lockscreen.png");
					else if (new File(new File(thFolder, "preview"), "homepage.jpg").exists()) preview = new File(new File(thFolder, "preview"), "homepage.jpg");
					else if (new File(new File(thFolder, "preview"), "icons.jpg").exists()) preview = new File(new File(thFolder, "preview"), "icons.jpg");
					else if (new File(thFolder, "thumbnail.jpg").exists()) preview = new File(thFolder, "thumbnail.jpg");
					else if (new File(thFolder, "thumbnail.png").exists()) preview = new File(thFolder, "thumbnail.png");
					else if (new File(new File(thFolder, "preview"), "homepage.png").exists()) preview = new File(new File(thFolder, "preview"), "homepage.png");
				}
			}
			catch (Exception e) { Crashlytics.logException(e); }
			// Added even when no name or preview was found, so an entry's name or preview may be
			// null.
			ThemeBuilder.previewList.add(new ThemeEntry2(thName, preview, new File(customThemesFolder, thFolder.getName())));
		}
		try
		{
			if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// Saved under this key only after the whole list is built.
		Prefs.putGson("General.themesPreviewList", ThemeBuilder.previewList);
	}
	
	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
