/*
 * Callback interface that receives progress as an integer percent value.
 */
package app.callback;

public interface ProgressListener {

    public abstract void onProgress(int percent);

}
