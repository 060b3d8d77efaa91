/*
 * Shows a camera opened elsewhere and feeds its frames to a scanner callback: surfaceCreated
 * attaches the surface, and surfaceChanged starts the portrait preview and the first autofocus.
 */
package com.sellavel.tccgra.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ezek.tool.ShareTool;

/**
 * 相機預覽畫面: 顯示鏡頭畫面，並把每一張預覽影格交給掃描用的 PreviewCallback。
 * 相機由 Activity 開啟與釋放，這裡只負責預覽。
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;

		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failure here is ignored; surfaceChanged still tries to start the preview.
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// 畫面大小確定後以直向開始預覽，每張影格交給 previewCallback
		try {
			// Rotates only the on-screen image; frames passed to previewCallback keep the camera's
			// own orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			// The callback passed in decides whether focusing repeats.
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			ShareTool.alertMessage(getContext(), "相機開啟失敗", "無法使用相機，請確認相機未被其他程式使用");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 相機由 Activity 釋放
	}
}
