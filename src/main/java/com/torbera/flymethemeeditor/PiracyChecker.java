/*
 * Static checks the editor runs against its environment. One compares the installed package's
 * signing certificate to a fixed value and ends the process on a mismatch. Another resolves
 * hostnames to judge whether the network is reachable, and a third scans the device hosts file for
 * ad-serving entries. The last two return fixed answers when the shared static flag
 * ThemeEditorPaths.vl_pro is set, so that flag decides whether any lookup or file read happens at
 * all. The methods share no other state and need no call order.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

class PiracyChecker {

        // Kills the process when the APK is not signed with the expected certificate.
        static void enforceSignature(Context context) {

            try {
                // A missing package entry is treated the same as a wrong certificate, because the
                // catch below also ends the process.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                // Only the first signer is compared. The hex text from toCharsString is
                // lowercased, as is the literal it is compared against, so letter case never
                // affects the match.
                String signature = packageInfo.signatures[0].toCharsString().toLowerCase();
                if (!signature.equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) {
                    // Ending the process is the only response to a mismatch; nothing is returned
                    // to the caller and no exception is thrown.
                    Process.killProcess(Process.myPid());
                }
            } catch (PackageManager.NameNotFoundException e) {
                Process.killProcess(Process.myPid());
            }
        }

        static boolean hasInternetAccess(){

            // With vl_pro set, no lookup is made and access is reported, so the caller never waits
            // on name resolution in that mode.
            if(ThemeEditorPaths.vl_pro) {
                return true;
            }

            // Each of three hostnames gets up to five attempts. The first lookup that resolves
            // without throwing returns at once, and a non-empty address counts as access; only an
            // exception moves on to the next attempt. If all fifteen attempts throw, false is
            // returned. Every lookup blocks the calling thread.
            for(int i=0;i<5;i++) {
                try {
                    String host = InetAddress.getByName("www.google.com").getHostAddress();
                    return !host.equals("");
                } catch (Exception ex) {
                }
            }
            // Second hostname, reached only after all five attempts on the first one threw.
            for(int i=0;i<5;i++) {
                try {
                    String host = InetAddress.getByName("google-public-dns-b.google.com").getHostAddress();
                    return !host.equals("");
                } catch (Exception ex) {
                }
            }
            for(int i=0;i<5;i++) {
                try {
                    String host = InetAddress.getByName("google-public-dns-a.google.com").getHostAddress();
                    return !host.equals("");
                } catch (Exception ex) {
                }
            }
            return false;
        }

        static boolean hostsBlockAdmob()
        {
            // With vl_pro set the hosts file is not read, and the answer is false.
            if(ThemeEditorPaths.vl_pro) {
                return false;
            }
            Boolean answer = false;
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader("/etc/hosts");
                br = new BufferedReader(fr);
                String line;
                // The scan stops at the first line containing admob in any letter case. A missing
                // or unreadable file leaves the answer false, because the exception is swallowed.
                while (((line = br.readLine()) != null)) {
                    String lowercaseLine = line.toLowerCase();
                    if (lowercaseLine.contains("admob")) {
                        answer = true;
                        break;
                    }
                }
            }catch (Exception e){
            }finally {
                try {
                    // Closing the BufferedReader also closes the FileReader it wraps, so fr is
                    // closed directly only when the wrapper was never created.
                    if (br != null)
                        br.close();
                    else if (fr != null)
                        fr.close();
                } catch (IOException ioE) {
                }
            }
            return answer;

        }

    }
