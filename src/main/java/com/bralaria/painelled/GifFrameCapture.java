/*
 * Records a view as GIF frames on a timer. Each run executes on the main thread, draws the layout
 * into a new bitmap, hands it to the activity's encoder (on the encoder thread when one exists),
 * and then posts itself again after frameDelay ms. All state is shared through MainActivity's
 * fields. The capturing flag stops the loop, and the encoder, stream, handler and thread fields
 * are read and cleared here. Once durationMs has passed since startTime and an encoder thread
 * exists, that thread finishes the encoder and closes the stream. Only after that does the main
 * thread dismiss the progress dialog, share the file and quit the encoder thread.
 */
package com.bralaria.painelled;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

class GifFrameCapture implements Runnable {
    final MainActivity activity;
    final long startTime;
    final int durationMs;
    final Handler handler;
    final FrameLayout layout;
    final int frameDelay;

    GifFrameCapture(MainActivity activity, long startTime, int durationMs,
                    Handler handler, FrameLayout layout, int frameDelay) {
        this.activity   = activity;
        this.startTime  = startTime;
        this.durationMs = durationMs;
        this.handler    = handler;
        this.layout     = layout;
        this.frameDelay = frameDelay;
    }

    @Override
    public void run() {
        // The flag is checked before any work, so a capture cleared by stopGifCapture or by
        // reaching its end draws nothing and stops posting itself.
        if (!activity.capturing) return;

        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= durationMs) {
            activity.capturing = false;

            if (activity.encoderHandler != null) {
                activity.encoderHandler.post(() -> {
                    try {
                        if (activity.gifEncoder != null) activity.gifEncoder.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An unfinished GIF is removed, so shareGif finds no file to share.
                        new java.io.File(activity.filePath).delete();
                    } finally {
                        try { if (activity.gifStream != null) activity.gifStream.close(); } catch (Exception ignored) {}
                        activity.gifStream = null;
                        activity.gifEncoder = null;
                        // This goes back to the main handler because the dialog, preview and share
                        // intent are UI work. Being queued after finish and close means shareGif
                        // sees the completed file.
                        handler.post(() -> {
                            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                                activity.progressDialog.dismiss();
                                activity.binding.previewContainer.setVisibility(View.VISIBLE);
                            }
                            activity.shareGif();
                            if (activity.encoderThread != null) {
                                activity.encoderThread.quitSafely();
                                activity.encoderThread = null;
                                activity.encoderHandler = null;
                            }
                        });
                    }
                });
            }
            return;
        }

        // Elapsed time is always below durationMs here, so the value stays in 0..99. Example: 1500
        // ms of 3000 gives 50.
        int progressPercent = (int) (elapsed * 100 / durationMs);
        handler.post(() -> {
            activity.progressBar.setProgress(progressPercent);
            activity.progressText.setText(progressPercent + "%");
        });

        // Each frame gets its own bitmap because the encoder thread uses it later and recycles it
        // only after addFrame.
        Bitmap frame = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        layout.draw(canvas);

        if (activity.encoderHandler != null) {
            activity.encoderHandler.post(() -> {
                try {
                    if (activity.gifEncoder != null) {
                        activity.gifEncoder.setDelay(frameDelay);
                        activity.gifEncoder.addFrame(frame);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    frame.recycle();
                }
            });
        } else {
            // Without an encoder thread the frame is encoded inline on the main thread and
            // recycled at once.
            try {
                if (activity.gifEncoder != null) {
                    activity.gifEncoder.setDelay(frameDelay);
                    activity.gifEncoder.addFrame(frame);
                }
            } catch (Exception ignored) {} finally {
                frame.recycle();
            }
        }

        // Rescheduling at the end makes the real interval frameDelay plus the drawing time, while
        // each frame's stored delay stays frameDelay.
        handler.postDelayed(this, frameDelay);
    }
}
