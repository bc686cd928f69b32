package com.belretra.traffic.callback;

/**
 * Hears the progress of a download, in percent.
 */
public interface ProgressListener {

    void onProgress(int progress);
}
