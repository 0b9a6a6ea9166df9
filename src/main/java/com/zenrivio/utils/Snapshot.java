package com.zenrivio.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.ixsarix.managers.PhotoUploader;
import com.zenrivio.android.diagnostics.Log2;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a photo with the device's camera (the front one for a mugshot) and keeps it as a JPEG file
 * until it is uploaded. The listener of the last photo asked for hears when it is taken and saved.
 */
public final class Snapshot {

    public enum CameraFacing { FRONT, BACK }

    /** Where a photo is kept: the app's own files. */
    public enum Storage { INTERNAL }

    public interface SnapshotListener {
        void onPictureTaken(byte[] jpegData);

        void onPictureSaved(String fileName);
    }

    /** A 1x1 view that holds the camera open while the lock screen shows. */
    public static class CameraSurfaceView extends SurfaceView {
        private final int facing;
        private Camera camera;

        CameraSurfaceView(Context context, int facing) {
            super(context);
            this.facing = facing;
        }

        public Camera getCamera() {
            if (camera == null) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == facing) {
                        camera = Camera.open(i);
                    }
                }
            }
            return camera;
        }
    }

    private static final Snapshot instance = new Snapshot();
    private SnapshotListener listener;
    private CameraSurfaceView lastSurface;

    private Snapshot() {
    }

    public static Snapshot getInstance() {
        return instance;
    }

    public CameraSurfaceView createCameraSurface(Context context, CameraFacing facing) {
        return new CameraSurfaceView(context, facing == CameraFacing.FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** Takes a photo; without a camera the listener gets no data. */
    public void takePicture(Context context, SnapshotListener listener, CameraSurfaceView surface) {
        this.listener = listener;
        lastSurface = surface;
        Camera camera = surface == null ? null : surface.getCamera();
        if (camera == null) {
            listener.onPictureTaken(null);
            return;
        }
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera taken) {
                    Snapshot.this.listener.onPictureTaken(data);
                }
            });
        } catch (Exception e) {
            Log2.error("Snapshot", "takePicture", e);
            listener.onPictureTaken(null);
        }
    }

    /** Takes a photo again after delay ms, for the same listener (the type is the listener's). */
    public void takePictureDelayed(final Context context, long delay, int type) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    takePicture(context, listener, lastSurface);
                }
            }
        }, delay);
    }

    /** Keeps the photo as name.jpg; the listener then gets the file's name. */
    public void savePicture(Context context, byte[] jpegData, Storage storage, String name) {
        File photo = new File(PhotoUploader.pendingDir(context), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpegData);
        } catch (Exception e) {
            Log2.error("Snapshot", "savePicture", e);
            return;
        }
        if (listener != null) {
            listener.onPictureSaved(photo.getName());
        }
    }
}
