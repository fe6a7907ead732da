package com.fentenex.moovz.utility.Recording.video;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.List;

/**
 * Records video with sound from the back camera into a file, previewed on an
 * {@link AdaptiveSurfaceView}. The camera is open while the view's surface exists, i.e. while the
 * view is shown. When it opens, the {@link VideoRecordingHandler} gets to prepare (e.g. size the
 * view), then gives the size to preview and record at and the rotation of the frames.
 */
public class VideoRecordingManager implements SurfaceHolder.Callback {

    private static final String TAG = VideoRecordingManager.class.getSimpleName();
    private static final int VIDEO_BIT_RATE = 500 * 1000;

    private final AdaptiveSurfaceView surfaceView;
    private final VideoRecordingHandler recordingHandler;
    private final CameraManager cameraManager = new CameraManager();
    private MediaRecorder recorder;
    private String fileName;

    public VideoRecordingManager(AdaptiveSurfaceView surfaceView, VideoRecordingHandler recordingHandler) {
        this.surfaceView = surfaceView;
        this.recordingHandler = recordingHandler;
        final SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // A surface that is already there gets the camera once this constructor has returned, as
        // the handler may ask this manager for it.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                if (holder.getSurface() != null && holder.getSurface().isValid() && cameraManager.getCamera() == null) {
                    surfaceCreated(holder);
                }
            }
        });
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * The sizes the open camera records at; null while no camera is open.
     */
    public List<Camera.Size> getSupportedVideoSizes() {
        Camera camera = cameraManager.getCamera();
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        // null means the camera records at its preview sizes
        return sizes != null ? sizes : parameters.getSupportedPreviewSizes();
    }

    public void setPreviewSize(Camera.Size size) {
        surfaceView.setPreviewSize(size);
    }

    /**
     * Starts recording into fileName, replacing what it held, at videoSize (or, when null, the
     * handler's size). Returns false when no camera is open or the recorder cannot start.
     */
    public boolean startRecording(String fileName, Camera.Size videoSize) {
        Camera camera = cameraManager.getCamera();
        if (camera == null || recorder != null) {
            return false;
        }
        this.fileName = fileName;
        new File(fileName).delete();
        Camera.Size size = videoSize != null ? videoSize : recordingHandler.getVideoSize();
        recorder = new MediaRecorder();
        try {
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (size != null) {
                recorder.setVideoSize(size.width, size.height);
            }
            recorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            recorder.setOrientationHint(recordingHandler.getDisplayRotation());
            recorder.setOutputFile(fileName);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startRecording failed", e);
            releaseRecorder();
            new File(fileName).delete();
            return false;
        }
    }

    /**
     * Stops a recording, if one runs. A recording stopped before it holds any frame is deleted.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "nothing recorded", e);
            new File(fileName).delete();
        }
        releaseRecorder();
    }

    private void releaseRecorder() {
        recorder.reset();
        recorder.release();
        recorder = null;
        Camera camera = cameraManager.getCamera();
        if (camera != null) {
            camera.lock();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (cameraManager.openCamera()) {
            recordingHandler.onPrepareRecording();
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (cameraManager.getCamera() != null && recorder == null) {
            cameraManager.getCamera().stopPreview();
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRecording();
        cameraManager.releaseCamera();
    }

    private void startPreview(SurfaceHolder holder) {
        Camera camera = cameraManager.getCamera();
        try {
            // The preview runs at the recording size where the camera can preview at it.
            Camera.Size size = recordingHandler.getVideoSize();
            Camera.Parameters parameters = camera.getParameters();
            if (size != null) {
                for (Camera.Size previewSize : parameters.getSupportedPreviewSizes()) {
                    if (previewSize.equals(size)) {
                        parameters.setPreviewSize(size.width, size.height);
                        camera.setParameters(parameters);
                        break;
                    }
                }
            }
            camera.setDisplayOrientation(recordingHandler.getDisplayRotation());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "startPreview failed", e);
        }
    }

    /**
     * Holds the back camera while it is open.
     */
    public static class CameraManager {

        private Camera camera;

        public Camera getCamera() {
            return camera;
        }

        boolean openCamera() {
            if (camera == null) {
                try {
                    camera = Camera.open();
                } catch (RuntimeException e) {
                    Log.e(TAG, "camera not available", e);
                }
            }
            return camera != null;
        }

        void releaseCamera() {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }
}
