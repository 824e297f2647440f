/*
 * Started service that runs pack network jobs in AsyncTasks and reports through the ResultReceiver
 * passed in the start Intent. REQUEST_TYPE picks the job: fetch the pack list, download preview
 * zips for an ImagePack array, or download a purchased pack by group id. Zips are unpacked in
 * memory, and each PNG entry is stored through ImageHelper under its name after the first slash
 * and its group number. A pack is marked downloaded only when it had at least one PNG and every
 * insert succeeded.
 */
package com.privanix.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.privanix.data.ImageHelper;
import com.privanix.model.ImageGroupModel;
import com.privanix.model.ImagePack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NetworkService extends Service{
	
	/**************************************************************************
	 * Service Definition
	 */
	
	public NetworkService() {} 
	
	public static final String GROUP_ID_KEY = "group_id_key";
	public static final String GROUP_INFO_KEY = "group_info_key";

	/**
	 * Values for REQUEST_TYPE; a missing key reads as 0, matches no case, and the service then
	 * starts nothing.
	 */
	public static class RequestTypes {
		public static final int GET_AVAILABLE_PACKS=1;
		public static final int DOWNLOAD_PACK_PREVIEW=2;
		public static final int DOWNLOAD_PURCHASED_PACK = 3;
	}

	public static final String RESULT_DOWNLOADED_PACK_GROUP="downloaded_pack_key";
	public static final String RESULT_DOWNLOADED_PACK_ID="downloaded_pack_id";
	public static final String RESULT_DOWNLOAD_SKUS_KEY = "skus_download_key";
	
	public static final String REQUEST_TYPE="request_type";
	public static final String DATA_IMAGE_PACKS="data_image_packs";	
	public static final String RESULT_RECEIVER_KEY = "result_receiver_key"; //ResultReceiver object key
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILURE = 1;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The intent must carry extras with RESULT_RECEIVER_KEY plus the keys its request type
		// reads.
		Bundle extras = intent.getExtras();
		int requestType = extras.getInt(REQUEST_TYPE);
		
		switch(requestType) {
		
			case RequestTypes.GET_AVAILABLE_PACKS: {
				// get result receiver
				ResultReceiver receiver = extras.getParcelable(RESULT_RECEIVER_KEY);
				// execute async
				new GetAvailablePacks(receiver).execute();
				break;
			}
			case RequestTypes.DOWNLOAD_PACK_PREVIEW: {
				ResultReceiver receiver = extras.getParcelable(RESULT_RECEIVER_KEY);
				// The array comes back as Parcelable[], so elements are cast one at a time;
				// casting the array itself to ImagePack[] would throw.
				Parcelable[] packParcel = extras.getParcelableArray(GROUP_INFO_KEY);
				ImagePack[] packArr = new ImagePack[packParcel.length];
				for(int i=0; i<packParcel.length; i++) {
					packArr[i] = (ImagePack) packParcel[i];
				}
				new DownloadPreviewData(receiver, packArr, this).execute();
				break;
			}
			
			case RequestTypes.DOWNLOAD_PURCHASED_PACK: {
				ResultReceiver receiver = extras.getParcelable(RESULT_RECEIVER_KEY);
				int groupId = extras.getInt(GROUP_ID_KEY);
				new DownloadPack(groupId, receiver, this).execute();
				break;
			}
		}
		// START_NOT_STICKY keeps the system from restarting the service with a null intent, which
		// intent.getExtras() above could not handle.
		return Service.START_NOT_STICKY;
	}
	
	/**************************************************************************
	 * Background task definitions
	 */
	private static class GetAvailablePacks extends AsyncTask<Void, Void, Bundle> {

		ResultReceiver mReceiver;
		
		public GetAvailablePacks(ResultReceiver receiver) {
			mReceiver = receiver;
		}
		
		@Override
		public Bundle doInBackground(Void... params) {
			// Null on any failure; the Bundle stores it as is, and onPostExecute checks for it.
			ImagePack[] imagePacks = NetworkHandler.getImagePacks();
			Bundle result = new Bundle();
			result.putParcelableArray(DATA_IMAGE_PACKS,imagePacks);
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Bundle result) {
			// No list (server unreachable or its answer unreadable) is a failure.
			mReceiver.send(result.getParcelableArray(DATA_IMAGE_PACKS) == null ? RESULT_FAILURE : RESULT_SUCCESS, result);
		}
		
	}
	
	/**
	 * Downloads the preview images of every pack whose preview is not yet stored.
	 *
	 */
	private static class DownloadPreviewData extends AsyncTask<Void, Void, Bundle> {

		ResultReceiver mReceiver;
		ImagePack[] mPacks;
		Context mContext;
		
		public DownloadPreviewData(ResultReceiver receiver, 
				ImagePack[] packs, Context context) {
			
			mReceiver = receiver;
			mPacks = packs;
			mContext = context;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {}
		
		@Override
		public Bundle doInBackground(Void... params) {
			
			ImageHelper imageHelper = ImageHelper.getInstance(mContext);
			
			for(ImagePack p: mPacks) {
				// Skips packs whose previews are already recorded, so repeated requests only fetch
				// packs still missing.
				if(!imageHelper.packInfoDownloaded(p.getGroupNo())) {
					InputStream is = NetworkHandler.getZipStream(p.getZip_url_preview(), mContext);
					ZipInputStream zis = new ZipInputStream( new BufferedInputStream(is));
					boolean result = true;
					boolean packEmpty = true;
					try {
						ZipEntry ze;
						String filename;
						byte[] buffer = new byte[1024];
						int count;
						while ((ze = zis.getNextEntry()) !=null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							filename = ze.getName();
							// Non-PNG entries are skipped unread; getNextEntry moves past their
							// data.
							if (filename.endsWith(".png")) { 
								packEmpty=false;
								// strip the file name 
								int slashPos = filename.indexOf('/');

								if (slashPos > -1) {
									filename =  filename.substring(slashPos + 1, filename.length());
								}

								// Bytes are read only for images not yet stored, but an already
								// stored PNG still counts as content for packEmpty.
								if (!imageHelper.previewImageExists(filename, p.getGroupNo())) {
									while ((count = zis.read(buffer)) != -1) { 
										baos.write(buffer, 0, count);
									}
									byte[] imgData = baos.toByteArray();

									// The &= keeps result false once any insert fails; the pack is
									// then not marked and is tried again on the next request.
									result &= imageHelper.insertPreviewImage(imgData,filename, p.getGroupNo());
								}
							}
						}

						// Sends one success message per finished pack from the background thread;
						// a pack that fails or has no PNG sends nothing.
						if(result && !packEmpty) {
							imageHelper.updatePreviewPackDownloaded(p.getGroupNo(), 1);
							Bundle extras = new Bundle();
							extras.putInt(RESULT_DOWNLOADED_PACK_ID, p.getGroupNo());
							mReceiver.send(RESULT_SUCCESS, extras);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch(Exception exp) {
						exp.printStackTrace();
						Log.d("NetworkService: ", exp.toString());
					} finally {
						try {
							zis.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Bundle result) {		
			
		}
	}
	
	private static class DownloadPack extends AsyncTask<Void, Void, Void> {

		Context mContext;
		ResultReceiver mReceiver;
		int groupId;
		
		public DownloadPack(int groupId, ResultReceiver receiver, Context context) {
			mContext = context;
			this.groupId = groupId;
			mReceiver = receiver;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			ImageHelper imageHelper = ImageHelper.getInstance(mContext);
			// Null when the zip can't be had or its md5 is not the listed one: reading it then fails.
			InputStream is = NetworkHandler.getZipStream(imageHelper.getGroupZipUrl(groupId),
					imageHelper.getPackMd5(groupId), mContext);
			ZipInputStream zis = new ZipInputStream( new BufferedInputStream(is));
			boolean result = true;
			boolean packEmpty = true;
			try {
				ZipEntry ze;
				String filename;
				byte[] buffer = new byte[1024];
				int count;
				while ((ze = zis.getNextEntry()) !=null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
					// Unlike the preview task, every entry's bytes are read into memory before its
					// name is checked.
					while ((count = zis.read(buffer)) != -1) {
						baos.write(buffer, 0, count);
					}
					
					filename = ze.getName();
					if (filename.endsWith(".png")) { 
						packEmpty=false;
						// strip the file name 
						int slashPos = filename.indexOf('/');
						
						if (slashPos > -1) {
							filename =  filename.substring(slashPos + 1, filename.length());
						}
						
						// Images already stored are skipped but do not block the pack from
						// completing.
						if (!imageHelper.imageExists(filename, groupId)) {						
							byte[] imgData = baos.toByteArray();
							result &= imageHelper.insertImage(imgData,filename, groupId);
						}
					}
					
				}
				// The group record and downloaded flag are written only after all images are in;
				// if an insert fails, neither is written and no message is sent.
				if(result && !packEmpty) {
					//add pack group information
					ImageGroupModel info = new ImageGroupModel(groupId, imageHelper.getPackTitle(groupId), "");
					imageHelper.insertGroup(info);
					//update pack .downloaded 
					imageHelper.updatePackDownloaded(groupId, 1);
					
					Bundle extras = new Bundle();
					extras.putInt(RESULT_DOWNLOADED_PACK_GROUP, groupId);
					mReceiver.send(RESULT_SUCCESS, extras);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The failure message carries the group id so the receiver knows which pack
				// failed.
				Bundle extras = new Bundle();
				extras.putInt(RESULT_DOWNLOADED_PACK_GROUP, groupId);
				mReceiver.send(RESULT_FAILURE, extras);
			}finally {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
	}
	
}
