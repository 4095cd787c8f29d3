/*
 * Shows the progress of the expansion-file download run by the downloader library's
 * MyDownloaderService. onCreateView creates a client stub for this fragment and wires the buttons.
 * onStart and onStop connect and disconnect that stub. When the connection comes up,
 * onServiceConnected builds a service proxy and registers the stub's messenger. The service then
 * calls back onDownloadStateChanged and onDownloadProgress, which update the status text, the
 * dashboard, the cellular prompt, the progress bar and the pause label. The button handlers use
 * downloaderService, which is set only in onServiceConnected.
 */
package com.torbera.flymethemeeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.torbera.flymethemeeditor.Expansion.MyDownloaderService;

public class ExpansionDownloadFragment extends Fragment implements IDownloaderClient {
    FragmentActivity activity;
    Context context;
    /**
     * Created in onCreateView and used by onStart, onStop, onServiceConnected and the
     * completed-state branch; it is the channel through which the service reaches this fragment.
     */
    IStub stub;
    IDownloaderService downloaderService;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView fractionText;
    private TextView percentageText;
    private TextView speedText;
    private TextView timeText;
    private View dashboard;
    private View cellularView;
    /**
     * Remembers the last state shown, so setStatusText updates the text only when the state
     * actually changes; it starts at 0.
     */
    private int lastState;
    private Button pauseButton;
    private Button wifiSettingsButton;
    /**
     * Mirrors the pause button label; both the button handler and onDownloadStateChanged write it
     * through setPauseLabel.
     */
    private boolean paused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stub is created before the views exist, so onStart, which runs after onCreateView,
        // always finds it non-null.
        stub = DownloaderClientMarshaller.CreateStub(ExpansionDownloadFragment.this, MyDownloaderService.class);
        activity = getActivity();

        ((MainActivity) activity).setToolbarTitle(getResources().getString(R.string.downloading_res));

        context = getContext();

        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_downloader, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        statusText = (TextView) rootView.findViewById(R.id.statusText);
        fractionText = (TextView) rootView.findViewById(R.id.progressAsFraction);
        percentageText = (TextView) rootView.findViewById(R.id.progressAsPercentage);
        speedText = (TextView) rootView.findViewById(R.id.progressAverageSpeed);
        timeText = (TextView) rootView.findViewById(R.id.progressTimeRemaining);
        dashboard = rootView.findViewById(R.id.downloaderDashboard);
        cellularView = rootView.findViewById(R.id.approveCellular);
        pauseButton = (Button) rootView.findViewById(R.id.pauseButton);
        wifiSettingsButton = (Button) rootView.findViewById(R.id.wifiSettingsButton);

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The request is the opposite of the current flag, and the label then flips at
                    // once; the next state callback sets paused again from the real service state.
                    if (paused) {
                        downloaderService.requestContinueDownload();
                    } else {
                        downloaderService.requestPauseDownload();
                    }
                    setPauseLabel(!paused);

                } catch (Exception e) {
                    // Failures here, for example before the service has connected, are only logged
                    // to Crashlytics, and the label is left as it was.
                    Crashlytics.logException(e);
                }
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) rootView.findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Allowing cellular downloads comes first, then the paused download is resumed and
                // the cellular prompt is hidden.
                downloaderService.setDownloadFlags(
                        IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                downloaderService.requestContinueDownload();
                cellularView.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    private void setStatusText(int state) {
        if (lastState != state) {
            lastState = state;
            // The downloader Helpers map the state code to a string resource ID, which setText
            // takes directly.
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(state));
        }

    }

    private void setPauseLabel(boolean paused) {
        this.paused = paused;
        // The labels are fixed English strings rather than resources.
        pauseButton.setText(paused ? "Resume" : "Pause");
    }


    @Override
    public void onStart() {
        if (null != stub) {
            // Connecting here and disconnecting in onStop ties service callbacks to the fragment's
            // visible lifetime.
            stub.connect(context);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (null != stub) {
            stub.disconnect(context);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger messenger) {
        downloaderService = DownloaderServiceMarshaller.CreateProxy(messenger);
        // Hands the service this fragment's messenger, so that state and progress callbacks start
        // arriving.
        downloaderService.onClientUpdated(stub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setStatusText(newState);
        // Dashboard and cellular prompt visibility, progress mode and pause label depend on the state
        int indicatorVisibility = View.VISIBLE;
        int cellularVisibility;
        boolean indeterminate;
        switch (newState) {
            // States 1 to 3 show a spinning, indeterminate bar with no cellular prompt and a Pause
            // label.
            case 1:
            case 2:
            case 3:
                cellularVisibility = View.GONE;
                paused = false;
                indeterminate = true;
                break;
            // State 4 is the only state with a determinate bar that is still running, and
            // onDownloadProgress fills that bar.
            case 4:
                cellularVisibility = View.GONE;
                indeterminate = false;
                paused = false;
                break;
            case STATE_COMPLETED:
                // After completion the files are checked again. If they are present, the stub
                // disconnects and the app returns home; otherwise a fresh copy of this fragment
                // replaces the screen. The return skips the view updates below, because this
                // fragment is being replaced.
                if (MainActivity.hasExpansionFiles(context)) {
                    stub.disconnect(context);
                    ((MainActivity) activity).resetToHome();
                } else
                    ((MainActivity) activity).showFragment(new ExpansionDownloadFragment(), true);

                return;
            // These states keep the dashboard visible with a determinate bar, but they mark the
            // download as paused, so the button offers Resume.
            case STATE_PAUSED_BY_REQUEST:
            case 12:
            case 14:
                cellularVisibility = View.GONE;
                indeterminate = false;
                paused = true;
                break;
            // States 8 and 9 hide the dashboard and show the cellular approval view, whose button
            // sets the cellular flag and resumes.
            case 8:
            case 9:
                indeterminate = false;
                cellularVisibility = View.VISIBLE;
                paused = true;
                indicatorVisibility = View.GONE;
                break;
            // These states hide both the dashboard and the cellular prompt, leaving only the
            // status text.
            case 15:
            case STATE_FAILED_FETCHING_URL:
            case 18:
            case 19:
                cellularVisibility = View.GONE;
                indeterminate = false;
                paused = true;
                indicatorVisibility = View.GONE;
                break;
            // Any other state code shows a spinning bar with a Resume label.
            default:
                cellularVisibility = View.GONE;
                indeterminate = true;
                paused = true;
                break;

        }
        // Visibility is set only when it differs, which avoids a redundant layout pass on every
        // callback.
        if (dashboard.getVisibility() != indicatorVisibility)
            dashboard.setVisibility(indicatorVisibility);

        if (cellularView.getVisibility() != cellularVisibility)
            cellularView.setVisibility(cellularVisibility);

        progressBar.setIndeterminate(indeterminate);
        // setPauseLabel also stores the flag, so the next button tap sends the request that
        // matches what the user sees.
        setPauseLabel(paused);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        speedText.setText(getString(R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));

        timeText.setText(getString(R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // The bar takes int values, so both byte counts are shifted right by 8, which divides them
        // by 256. For example, 4,294,967,296 total bytes become a max of 16,777,216, which fits an
        // int, and the ratio between progress and max stays the same.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // The multiplication is done in long before the division. For example, 50,000,000 of
        // 200,000,000 bytes gives 5,000,000,000 / 200,000,000 = 25%.
        percentageText.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal)
                + "%");
        fractionText.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }
}
