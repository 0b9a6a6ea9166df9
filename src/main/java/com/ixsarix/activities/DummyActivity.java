package com.ixsarix.activities;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import com.ixsarix.managers.PhotoUploader;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes one photo (a mugshot) with the camera that the extra CAMERA_FACE names, the front one by
 * default, without a screen of its own; the photo joins the ones waiting for upload, which are then
 * sent.
 */
public class DummyActivity extends Activity {
    private static final String TAG = "DummyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int facing = getIntent().getIntExtra("CAMERA_FACE", Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        if (id < 0) {
            finish();
            return;
        }
        try {
            Camera camera = Camera.open(id);
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera taken) {
                    taken.release();
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            File photo = new File(PhotoUploader.pendingDir(getApplicationContext()),
                                    "mugshot_" + System.currentTimeMillis() + ".jpg");
                            try (FileOutputStream out = new FileOutputStream(photo)) {
                                out.write(data);
                            } catch (Exception e) {
                                Log2.error(TAG, "saving the photo", e);
                            }
                            PhotoUploader.uploadPending(getApplicationContext());
                        }
                    });
                    finish();
                }
            });
        } catch (Exception e) {
            Log2.error(TAG, "taking the photo", e);
            finish();
        }
    }
}
