/*
 * Receives the files announced in a FileListPacket over one socket and writes each one under the
 * save folder on external storage. The constructor registers this instance in
 * Send.mReceiveFileManager and records the storage state. receive() then starts ReceiveThread,
 * which reads the files in list order, each split from the byte stream by its announced size, and
 * shows progress in a dialog and a notification. A finished task passes the completed files to
 * Send.mReceiveConnectionManager.receiveComplete. On cancel it deletes the file at the last path
 * opened and reports the files that did arrive through TransferStopped.
 */
package nz.pelsavik.send.connections;

import android.app.Notification;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.Send;

public class ReceiveFileManager {
	/**
	 * Manages which files have been received
	 */
	
	private String TAG = "ReceiveFileManager";	
	/**
	 * Gives the names, sizes, count and total size of the incoming files. Its order sets the order
	 * in which the bytes are read from the socket.
	 */
	private final FileListPacket mFileList;
	private final boolean BEAM_MODE;

	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * The storage state is read only once, at construction. dir is set only when the state is
	 * MEDIA_MOUNTED, so a read-only or missing card leaves dir null and makes doInBackground stop
	 * before the first file.
	 */
	String state = Environment.getExternalStorageState();
	File dir = null;
	private int totalSize;
	private ReceiveThread mReceiveThread;
	private boolean isPending = false;
	
	public ReceiveFileManager(FileListPacket FileList, boolean beamMode){
		// Makes this the app-wide receiver, so that other code can reach it through the static
		// Send field.
		Send.mReceiveFileManager = this;
		BEAM_MODE = beamMode;
		mFileList = FileList;
		totalSize = FileList.total_size.intValue();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			dir = Environment.getExternalStorageDirectory();
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}
	
	/**
	 * Clears the pending flags and marks the transfer as running before the task starts. cancel
	 * and swapTransferDialog use mReceiveThread, which is assigned only here.
	 */
	public void receive(){
		Send.pendingTransfer = false;
		isPending = false;
		Send.Transferring = true;
		mReceiveThread = new ReceiveThread();
		mReceiveThread.execute();
	}
	
	public void cancel(){
        isPending = false;
		Send.pendingTransfer = false;
		// Interrupting the task makes AsyncTask call onCancelled, which cleans up through
		// transferStopped.
		mReceiveThread.cancel(true);
	}
	
	/**
	 * Lets a recreated screen attach its own dialog; setTransferDialog then restores the current
	 * file name on it.
	 */
	public void swapTransferDialog(ProgressDialog transferDialog){
		mReceiveThread.setTransferDialog(transferDialog);
	}

	public void completedFiles() {
		
	}
	
	/**
	 * Class to handle the receiving
	 */
	public class ReceiveThread extends AsyncTask<Void, Object, Void> {
		private ProgressDialog transferDialog;
		/**
		 * Remembers the last file name shown, so that a swapped-in dialog can be given the same
		 * message.
		 */
		private String transferDialogMessage;
		private String filename;
		private int fileSize;
		private String path;
		private ArrayList<File> completedFiles = new ArrayList<File>();
		private int prevPercent = 0;
		/**
		 * startTime marks the start of the current file, and time marks the last progress publish;
		 * the speed shown is computed from the gap between them.
		 */
		long startTime, time;
		long totalReceived = 0;
		
		public void setTransferDialog(ProgressDialog transferDialog){
			this.transferDialog = transferDialog;
			if (this.transferDialog != null) this.transferDialog.setMessage(transferDialogMessage);
		}
		
		@Override
		protected void onPreExecute() {
			if (BEAM_MODE){
				// The dialog comes from the beam or the normal receive screen, depending on the
				// mode fixed in the constructor.
				transferDialog = Send.mBeamReceiveActivity.showTransferDialog(0,0);
			} else {
				transferDialog = Send.mReceiveActivity.showTransferDialog(0,0);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			GenericSocket socket;
			socket = Send.mReceiveConnectionManager.ReceiveSocket();
			FileOutputStream fos = null;
			BufferedInputStream bis;
			int i = 0;

			try {
				// loop through all the queued files
				bis = new BufferedInputStream(socket.getInputStream());
				byte[] buffer = new byte[65536];

				// i advances only after a file has been fully written. Each failure leaves the
				// loop, so no file is retried.
				for (;i < mFileList.number;) {
					// Storage that is not mounted writable ends the transfer through the outer catch.
					if (dir == null) throw new IOException("External storage not writable");
					File directory = new File(dir.getPath() + File.separator
							+ Send.SAVE_LOCATION + File.separator);
					// The result of mkdirs is ignored. If the folder can't be made, the
					// FileOutputStream below throws and the outer catch cancels the task.
					directory.mkdirs();
					String fileName = mFileList.names.get(i);
					String basePath = directory.getCanonicalPath() + File.separator;
					// Rejects names that resolve outside the save folder, for example "../x". It
					// also rejects a name that resolves to the folder itself, such as ".", because
					// that canonical path lacks the trailing separator. The exception reaches the
					// outer catch and cancels the whole transfer.
					if (!new File(directory, fileName).getCanonicalPath().startsWith(basePath)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					path = directory.getPath() + File.separator + fileName;
					fos = new FileOutputStream(path);

					BufferedOutputStream bos = new BufferedOutputStream(fos);
					long size = mFileList.size.get(i);
					long sizeVerify = size;
					// Shrink file sizes for publishing sizes greater than signed integer sizes.
					fileSize = (size >= Integer.MAX_VALUE) ? (int) (size / 1024) : (int) size;
					totalReceived = 0;

					// Set Progress Dialog
					publishProgress(1, fileName, fileSize);

					startTime = System.currentTimeMillis();
					time = startTime;
					try {
						while (size > 0) {
							// Reads at most the bytes left for this file, so the next file's bytes
							// stay in the stream; only the announced sizes separate one file from
							// the next.
							int count = bis.read(buffer, 0, (int) Math.min(buffer.length, size));
							// -1 means the sender closed early. The size check below then sees a
							// short count and cancels.
							if (count == -1 || isCancelled()) break;
							bos.write(buffer, 0, count);
							bos.flush();
							size -= count;
							totalReceived += count;
							// Progress is published at most about once a second, which limits the
							// UI updates.
							if (System.currentTimeMillis() - time > 1000){
								time = System.currentTimeMillis();
								publishProgress(2, (sizeVerify >= Integer.MAX_VALUE) ? (int) (totalReceived / 1024) : (int) totalReceived, fileSize);
							} 
						}
						// A short file cancels the task. finally closes the stream, and
						// transferStopped deletes the partial file through path.
						if (totalReceived != sizeVerify) {
							cancel(true);
							return null;
						}
						fos.close();
						// Only fully received files are listed, so the stop report contains just
						// complete files.
						completedFiles.add(new File(path));
						Log.v(TAG, path + "added to content value");
						i++;
					} catch (IOException exception) {
						Log.v(TAG, "Transfer interrupted");	
						cancel(true);
						break;
					}
				}

			} catch (IOException e) {
				Log.v(TAG, "Transfer interrupted");
				cancel(true);
			} finally {
				// Close Streams

				try {
					// Runs on every exit path, so the last output stream and the socket are closed
					// even after a cancel or an early return.
					if (fos != null) fos.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			super.onProgressUpdate(progress);
			if (transferDialog != null){

				// progress[0] selects the update: 1 is a new file (name, max) and 2 is a progress
				// tick (amount, max).
				switch ((Integer) progress[0]){
				case 1: 
					transferDialog.setMessage((CharSequence) progress[1]);
					transferDialogMessage = (String) progress[1];
					transferDialog.setMax((Integer) progress[2]);
					filename = (String) progress[1];
				break;
				case 2:
					int progressInt = (Integer) progress[1];
					// For example, 500,000 of 2,000,000 gives 25.
					int progressPercent = (int) (((float) progressInt * 100) / (Integer) progress[2]);
					transferDialog.setProgress((Integer) progress[1]);
					// The notification is reposted only when the percent rises. prevPercent is
					// kept across all files of one task.
					if (Send.mReceiveConnectionManager != null && progressPercent > prevPercent){
						Notification n = Send.mReceiveConnectionManager.nBuilder.setContentText("" + progressPercent + "% - " + filename).getNotification();
						Send.mReceiveConnectionManager.nManager.notify(1, n);
						prevPercent = progressPercent;
					}
					float timeInterval = (float) (time - startTime);
					if (timeInterval != 0){
						// For example, 5,242,880 bytes received over 2000 ms gives 2560 KB/s.
						float kbs = (((float) totalReceived / timeInterval) / 1024) * 1000; // *1000 converts from milliseconds to seconds
						transferDialog.setMessage(filename + "\n" + Math.round(kbs) + "KB/s");
					}
					break;
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (transferDialog != null) transferDialog.dismiss();
			Log.v(TAG, "onPostExecute called");
		    // Completion is reported only when neither Send.Cancel nor this task's cancel flag is
		    // set.
		    if (!(Send.Cancel || isCancelled())) Send.mReceiveConnectionManager.receiveComplete(completedFiles);
		    if (isCancelled()) transferStopped();
		}
		@Override
		protected void onCancelled() {
			transferStopped();
			super.onCancelled();
		}
		
		/**
		 * Dismisses the dialog and deletes the file at the last path opened. Unless Send.Cancel is
		 * set, it passes the finished files to the connection manager.
		 */
		private void transferStopped(){
			if (transferDialog != null) transferDialog.dismiss();
			if (path != null) new File(path).delete();
			Log.v(TAG, "onCancelled called");
			if (!Send.Cancel && Send.mReceiveConnectionManager != null) Send.mReceiveConnectionManager.TransferStopped(completedFiles);
		}
	}	
	
}
