/*
 * Collects files to send and sends them over one socket in two stages. sendFileList serializes a
 * FileListPacket of names and sizes on a plain thread and stores the socket in a shared field.
 * send() then starts SendThread, which writes each file's raw bytes in list order on that same
 * socket. The receiver splits the stream by the announced sizes. sendFileList must therefore run
 * before send(), and the file list must stay unchanged between the two stages.
 */
package nz.pelsavik.send.connections;

import android.app.Notification;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.FileSizeHelper;

public class SendFileManager implements Parcelable {
	/**
	 * Handles the actual sending of a list of files
	 */

	private String TAG = "SendFileManager";
	private SendThread mSendThread;
	/**
	 * Set only by the sendFileList thread and read by SendThread, which is why the list must be
	 * sent first.
	 */
	private GenericSocket socket;
	/**
	 * Sum of the file lengths. It is recomputed when files are added or cleared, and overwritten
	 * with the packet's total when the list is sent.
	 */
	private long totalSize;
	/**
	 * addAll allows duplicates, so the same file added twice is announced and sent twice.
	 */
	private List<File> files = new ArrayList<File>();
	private FileListPacket remainingPacket = null;
	
	public SendFileManager(){
		// Registers this as the app-wide sender in the static Send field.
		Send.mSendFileManager = this;
	}
	
	public int getSize() {
		return files.size();
	}
	
	public String getTotalSize() {
		return FileSizeHelper.readableFileSize(totalSize);
	}
	
	public void clearFiles(){
		files.clear();
		calculateFileSize();
	}
	
	public void addFiles(List<File> Files) {
		files.addAll(Files);
		calculateFileSize();
	}
	
	/**
	 * Marks a transfer as pending and writes the list off the calling thread.
	 */
	public void sendFileList(GenericSocket socket){
		Send.pendingTransfer = true;
		sendFileList sendFileListThread = new sendFileList(socket);
		sendFileListThread.start();
	}

	public void send() {
		Send.pendingTransfer = false;
		Send.Transferring = true;
		mSendThread = new SendThread();
		mSendThread.execute();
	}
	
	public void swapTransferDialog(ProgressDialog transferDialog){
		mSendThread.setTransferDialog(transferDialog);
	}

	public void cancel() {
		Send.Transferring = false;
		Send.pendingTransfer = false;
		// No task yet while the file list waits for an answer.
		if (mSendThread != null) mSendThread.cancel(true);
	}
	
	/**
	 * Thread to send packet containing names and sizes of all files to each other device
	 *
	 */
	private class sendFileList extends Thread {
		private sendFileList(GenericSocket Socket) {
			socket = Socket;
		}
		public void run() {
			FileListPacket FL;
			// The packet is built from the list as it is now, together with the current connection
			// type's ordinal.
			FL = new FileListPacket(files, Send.mSendConnectionManager.USE.ordinal());
			totalSize = FL.total_size;
			// Send data object first so the other side knows how long the file
			// is
			ObjectOutputStream oos;
			try {
				// The stream is flushed and not closed, so the socket stays open for the file
				// bytes that follow.
				oos = new ObjectOutputStream(new BufferedOutputStream(
						socket.getOutputStream()));
				oos.writeObject(FL);
				oos.flush();
				Log.v(TAG, "Sent file list packet using " + Send.mSendConnectionManager.USE.toReadable());
			} catch (IOException e) {
				// If writing the list fails, the pending screen is cancelled and the connection
				// manager is told that the transfer stopped.
				Send.mSendActivity.pendingCancel();
				Send.mSendConnectionManager.TransferStopped();
			}
		}
	}
	
	public void calculateFileSize(){
		long size = 0;
		for (int i=0; i < files.size(); i++){
			// Adds up File.length for each entry in the list.
			size += files.get(i).length();
		}
		totalSize = size;
	}
	
	/**
	 * Sends files on thread to prevent freezing
	 */
	public class SendThread extends AsyncTask<Void, Object, Void> {
		private ProgressDialog transferDialog;
		private String transferDialogMessage;
		private String filename;
		private int fileSize;
		long startTime, time;
		long totalSent = 0;
		
		public void setTransferDialog(ProgressDialog transferDialog){
			this.transferDialog = transferDialog;
			if (this.transferDialog != null) this.transferDialog.setMessage(transferDialogMessage);
		}
		
		@Override
		protected void onPreExecute() {
			Send.mSendActivity.pendingCancel();
			transferDialog = Send.mSendActivity.showTransferDialog(0,0);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			FileInputStream fis = null;
			BufferedInputStream bis;
			int i = 0;
			try {
				BufferedOutputStream bos;
				// The raw file bytes follow the serialized packet on the same socket output
				// stream.
				bos = new BufferedOutputStream(socket.getOutputStream());
				byte[] buffer = new byte[65536];
				for (i = 0;i < files.size();) {
						fis = new FileInputStream(files.get(i));
						bis = new BufferedInputStream(fis);
						Log.i(TAG, "sending " + files.get(i).getName());
						filename = files.get(i).getName();
						long size = files.get(i).length();
						// Shrink file sizes for publishing sizes greater than signed integer sizes.
						fileSize = (size >= Integer.MAX_VALUE) ? (int) (size / 1024) : (int) size;
						totalSent = 0;
						
						startTime = System.currentTimeMillis();
						time = startTime;
						publishProgress(1, filename);
						int count;
						// Reads in 64 KiB chunks until the end of the file. Cancellation is
						// checked after each read, so the chunk just read is not written.
						while ((count = bis.read(buffer)) > 0) {
							if (isCancelled()) break ;
							bos.write(buffer, 0, count);
							bos.flush();
							totalSent += count;
							if (System.currentTimeMillis() - time > 1000){
								time = System.currentTimeMillis();
								publishProgress(2, (size >= Integer.MAX_VALUE) ? (int) (totalSent / 1024) : (int) totalSent);
							}
						}
						fis.close();
						
						// A count that differs from the length measured before sending, caused by
						// a cancel mid-file or a file that changed, cancels the task. A complete
						// file skips to the next one.
						if (totalSent != size){
							cancel(true);
						} else if (!isCancelled()){
							// File sent completely, move on to the next one
							i ++;
							continue;
						}
					
					// Wait until the receiver closes the connection
					int input = 0;
					// After a stop, the code keeps reading until the receiver closes its end (-1)
					// or the read throws, then leaves the file loop.
					while (input != -1){
						try {
							input = socket.getInputStream().read();
						} catch (Exception e) {
							break;
						}
					}
					break;
				}
			} catch (IOException exception) {
				Log.v(TAG, "Transfer interrupted");
				cancel(true);
			} finally {
				// Close Streams
				try {
					if (fis != null) fis.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs on every exit path, so the transferring flag is cleared whether or not the
				// send succeeded.
				Send.Transferring = false;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			super.onProgressUpdate(progress);
			if (transferDialog != null){

				switch ((Integer) progress[0]){
				case 1: 
					transferDialog.setMessage((CharSequence) progress[1]);
					transferDialogMessage = (String) progress[1];
					// The max is read from the fileSize field as it stands when this update runs
					// on the UI thread.
					transferDialog.setMax(fileSize);
				break;
				case 2:
					transferDialog.setProgress((Integer) progress[1]);
					int progressInt = (Integer) progress[1];
					// prevPercent is a local reset to 0 on each tick, so the notification is
					// reposted on every tick above 0%.
					int prevPercent = 0;
					int progressPercent = (int) (((float) progressInt * 100) / fileSize);
					if (Send.mSendConnectionManager != null && progressPercent > prevPercent){
						Notification n = Send.mSendConnectionManager.nBuilder.setContentText("" + progressPercent + "% - " + filename).getNotification();
						Send.mSendConnectionManager.nManager.notify(1, n);
					}
					float timeInterval = (float) (time - startTime);
					if (timeInterval != 0){
						float kbs = (((float) totalSent / timeInterval) / 1024) * 1000; // *1000 converts from milliseconds to seconds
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
		    // Completion is reported only when neither Send.Cancel nor this task's cancel flag is
		    // set.
		    if (!(Send.Cancel || isCancelled())) Send.mSendConnectionManager.sendComplete();
		    if (isCancelled()) transferStopped();
		}
		@Override
		protected void onCancelled() {
			transferStopped();
			super.onCancelled();
		}
		
		private void transferStopped(){
			if (transferDialog != null) transferDialog.dismiss();
			// Send.Cancel suppresses the stop report to the connection manager.
			if (!Send.Cancel && Send.mSendConnectionManager != null) Send.mSendConnectionManager.TransferStopped();
		}
		
	}


	
	/*
	 * Parcelable implementation
	 */

	@Override
	public int describeContents() {
		// writeToParcel writes nothing, so a parceled instance carries no files or state.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		
	}
}
