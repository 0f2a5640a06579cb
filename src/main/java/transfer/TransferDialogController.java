package transfer;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.sync.SyncWorker;

import ui.DialogBuilder;
import app.backup.ThemeUtils;

/**
 * Shows the accept and progress popups for a transfer. Every screen change is posted to the
 * handler so workers can call it from any thread; state 1 means waiting for acceptance, 2
 * preparing data and 3 sending.
 */
public class TransferDialogController {
    Activity activity;
    Handler handler;
    SyncWorker syncListener;
    DialogBuilder dialog;
    /**
     * Two spaces follow the model name so it can be joined directly to other text.
     */
    String deviceName = Build.MODEL + "  ";
    PopupWindow acceptPopup;
    PopupWindow progressPopup;
    View acceptView;
    View progressView;
    View anchorView;
    int state;

    public TransferDialogController(Activity activity, Handler handler, View anchorView,
                                    SyncWorker syncListener) {
        this.activity = activity;
        this.handler = handler;
        this.syncListener = syncListener;
        this.anchorView = anchorView;

        this.dialog = new DialogBuilder();
    }

    /**
     * Stops the worker right away but closes the popups later on the handler thread.
     */
    public void dismissDialogs() {
        if (syncListener != null) {
            syncListener.cancel();
        }

        dismiss();
    }

    /**
     * Closes the popups later on the handler thread and leaves the worker running.
     */
    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Each popup is checked on its own, since the progress popup may be shown
                // without an accept popup.
                if (acceptPopup != null && acceptPopup.isShowing()) {
                    acceptPopup.dismiss();
                }

                if (progressPopup == null)
                    return;

                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                }
            }

        });

    }

    public void updateProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressPopup == null)
                    return;

                // progressView is set at the same time as progressPopup in updateState, so it is
                // present here.
                if (progressPopup != null &&
                        progressPopup.isShowing()) {
                    ProgressBar pbHoriz = (ProgressBar) progressView.findViewById
                            (R.id.progressHoriz);
                    if (pbHoriz == null)
                        return;

                    pbHoriz.setProgress(progress);
                    pbHoriz.invalidate();
                }
            }
        });
    }

    public void updateMessage(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Both branches write to the one shared builder, which holds only the popup
                // inflated last.
                if (acceptPopup != null &&
                        acceptPopup.isShowing()) {
                    dialog.setMessage(msg);
                }

                if (progressPopup != null &&
                        progressPopup.isShowing()) {
                    dialog.setMessage(msg);
                }
            }
        });
    }

    public void showAcceptDialog(int state) {
        // Set before posting so getState sees the new value before the runnable runs.
        this.state = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null)
                    return;

                dialog.inflate(activity, R.layout.accept_dlg);
                acceptView = dialog.getContentView();
                acceptPopup = dialog.getPopupWindow();

                dialog.setMessage(activity.getString(
                        R.string.text_acceptDataExport));
                // Runs case 1 of updateState, which inflates the accept layout a second time; the
                // views captured just above are then replaced by the newer inflation.
                updateState(TransferDialogController.this.state, true);

                // Only the accept state wires the OK button; choosing it switches the worker to
                // mode 2 and state 2, which starts the export.
                if (TransferDialogController.this.state == 1) {
                    ImageButton ok = (ImageButton) acceptView.
                            findViewById(R.id.ok_btn);
                    if (ok != null) {
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                syncListener.setMode((byte) 2);
                                syncListener.setState((byte) 2);
                            }
                        });
                    }
                }

                ImageButton cancel = (ImageButton) acceptView.
                        findViewById(R.id.cancel_btn);
                if (cancel != null) {
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialogs();
                        }
                    });
                }

                dialog.show(activity, anchorView, ThemeUtils.getDialogStyle(
                        activity));
            }
        });
    }

    public void postState(final int state, final boolean showFlag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateState(state, showFlag);
            }
        });
    }

    public int getState() {
        return this.state;
    }

    /**
     * Must run on the UI thread, since it inflates and shows views directly; postState is the way
     * in from other threads.
     */
    public void updateState(int state, boolean showFlag) {
        this.state = state;

        switch (this.state) {
            case 1: {
                dialog.inflate(activity, R.layout.accept_dlg);
                acceptView = dialog.getContentView();
                acceptPopup = dialog.getPopupWindow();

                dialog.setMessage(activity.getString(
                        R.string.text_acceptDataExport));
                break;
            }
            case 2: {
                // Without showFlag no popup is created, so progressView must already exist or the
                // lookups below fail.
                if (showFlag) {
                    // Close previous
                    if (acceptPopup != null) {
                        acceptPopup.dismiss();
                    }

                    // Show new one
                    // The progress popup is created once and reused, so the builder keeps the
                    // visible popup and later messages reach it.
                    if (progressView == null) {
                        dialog.inflate(activity, R.layout.sync_progress_dlg);
                        progressView = dialog.getContentView();
                        progressPopup = dialog.getPopupWindow();

                        dialog.show(activity, anchorView, ThemeUtils.getDialogStyle(
                                activity));
                    }

                    dialog.setMessage(
                            activity.getString(R.string.text_acceptDataExport));

                    ImageButton cancel = (ImageButton) progressView.
                            findViewById(R.id.cancel_btn);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialogs();
                        }
                    });
                }

                // State 2 shows the spinner and hides the horizontal bar, because the total size
                // is not known while data is being prepared.
                LinearLayout pbCircleLL = (LinearLayout) progressView.
                        findViewById(R.id.progressCircleLL);
                if (pbCircleLL == null)
                    return;

                pbCircleLL.setVisibility(View.VISIBLE);

                LinearLayout pbHorizLL = (LinearLayout) progressView.
                        findViewById(R.id.progressHorizLL);
                if (pbHorizLL == null)
                    return;
                pbHorizLL.setVisibility(View.GONE);

                if (dialog.getContentView() != null)
                    dialog.setMessage(
                            activity.getString(
                                    R.string.text_dataPreparation));

                ImageButton ok = (ImageButton) progressView.
                        findViewById(R.id.ok_btn);
                ok.setVisibility(View.GONE);

                break;
            }
            case 3: {
                // As in state 2, the layout is inflated only when no progress view exists yet, so
                // the builder still holds the visible popup and later setMessage calls reach it.
                if (showFlag) {
                    // Close previous
                    if (acceptPopup != null) {
                        acceptPopup.dismiss();
                    }

                    // Show new one
                    if (progressView == null) {
                        dialog.inflate(activity, R.layout.sync_progress_dlg);
                        progressView = dialog.getContentView();
                        progressPopup = dialog.getPopupWindow();

                        dialog.show(activity, anchorView, ThemeUtils.getDialogStyle(
                                activity));
                    }

                    ImageButton cancel = (ImageButton) progressView.
                            findViewById(R.id.cancel_btn);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialogs();
                        }
                    });
                }

                LinearLayout pbCircleLL = (LinearLayout) progressView.
                        findViewById(R.id.progressCircleLL);
                if (pbCircleLL == null)
                    return;

                // State 3 swaps to the horizontal bar, which updateProgress fills as packets are
                // sent.
                pbCircleLL.setVisibility(View.GONE);

                LinearLayout pbHorizLL = (LinearLayout) progressView.
                        findViewById(R.id.progressHorizLL);
                if (pbHorizLL == null)
                    return;

                pbHorizLL.setVisibility(View.VISIBLE);

                ImageButton ok = (ImageButton) progressView.
                        findViewById(R.id.ok_btn);
                if (ok == null)
                    return;
                ok.setVisibility(View.GONE);

                // Leaves the message as it is when the builder has no content view.
                if (dialog.getContentView() == null)
                    break;

                dialog.setMessage(
                        activity.getString(
                                R.string.text_dataTransmission));

                break;
            }
        }
    }
}
