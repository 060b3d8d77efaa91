/*
 * Fetches one or more URLs as text, raw bytes or images, either through the Volley request queue
 * (the singleton's mode) or through a pool of worker threads reading a shared message queue. Each
 * GetData call allocates an id and registers a CCmdSet in CmdSetMap before any request is issued.
 * Every response or error, on whatever thread, goes to SetData, which fills one slot of that set.
 * When the last slot arrives the set leaves the map and is either posted to its handler's thread
 * or parked in CmdSetBuffer until the owner calls Callback(boolean). Abort delivers pending sets
 * early with whatever slots are filled.
 */
package dorlavex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import dorlavex.geometry.Size;
import dorlavex.serialize.VarStruct;

public class CFileLoader
{
	/**
	 * RAW_IMAGE_* decode exactly like IMAGE but hand back a RawBitmap instead of the Bitmap; TEXT
	 * and XML both yield a String.
	 */
	public enum FILELOADER_DATA {TEXT,BINARY,IMAGE,XML,RAW_IMAGE_RGBA,RAW_IMAGE_RGB,RAW_IMAGE_AUTO}
	
	public interface CFileLoaderCallback
	{
		/**
		 * Data is a single result for the single-URL GetData forms and an Object[] of per-URL
		 * results for the list forms; Obj is the caller's value passed back unchanged.
		 */
		public void FileLoader_Callback(Object Data,Object Obj);
	}

	/**
	 * Book-keeping for one GetData call: collects results by index and decides when the whole call
	 * is complete and on which thread its callback should run.
	 */
	protected class CCmdSet
	{
		protected CFileLoader FileLoader;
		/**
		 * Thread that made the request unless UseType overrides it; Callback(true) only delivers
		 * sets whose ThreadId matches the caller's.
		 */
		protected int ThreadId;
		
		protected CFileLoaderCallback Callback;
		protected Object Obj;
		protected FILELOADER_DATA[] DataType;
		/**
		 * Zero marks single-result mode, where the first SetData completes the set; otherwise it
		 * is the number of slots expected.
		 */
		protected int DataCount;
		protected Object[] Data;
		/**
		 * Counts SetData calls, not distinct indices, so a second result for the same index also
		 * advances it.
		 */
		protected int NowDataCount;
		
		protected boolean IsUseHandler=false;
		protected CDataReceiveHandler handler;
		
		/**
		 * Returns true once the set is complete. Example with three URLs: DataCount is 3, and the
		 * third call raises NowDataCount to 3 and returns true; in single mode the first call
		 * already returns true.
		 */
		public boolean SetData(int index,Object Data)
		{
			NowDataCount++;
			this.Data[index]=Data;
			if(DataCount==0 || NowDataCount>=DataCount)
				return true;
			
			return false;
		}
		
		/**
		 * Single mode passes the lone value, list mode the whole array, even when some slots are
		 * still null after an error or Abort.
		 */
		public void Callback()
		{
			if(DataCount==0)
				Callback.FileLoader_Callback(this.Data[0],Obj);
			else
				Callback.FileLoader_Callback((Object)this.Data,Obj);
		}
		
		public boolean IsUseHandler(){ return handler!=null && IsUseHandler; }
		public void DoInHandlerThread(){ handler.Do(); }
		public boolean IsInSameThread(){ return ThreadId==Utility.GetCurrentThreadId(); }
		
		/**
		 * UseType picks delivery: a Boolean enables the handler path, an Integer or Long replaces
		 * ThreadId for Callback(true) matching, anything else (such as null) keeps the current
		 * thread id with buffered delivery.
		 */
		public CCmdSet(CFileLoader FileLoader,
				       Object UseType,
				       Object Types, //FILELOADER_DATA or FILELOADER_DATA[] or ArrayList<FILELOADER_DATA>
						CFileLoaderCallback Callback,
						Object Obj)
		{
			this.FileLoader=FileLoader;
			ThreadId=Utility.GetCurrentThreadId();
			
			if(UseType instanceof Boolean)
				this.IsUseHandler=(boolean)UseType;
			else if(UseType instanceof Integer)
				ThreadId=(int)UseType;
			else if(UseType instanceof Long)
				ThreadId=(int)(long)UseType;
			
			if(this.IsUseHandler)
			{
				// Runs before the Handler is built, because the no-argument Handler constructor
				// binds to the Looper of the constructing thread, so the callback later runs on
				// that thread.
				Utility.PrepareMessageQueue();
				handler=new CDataReceiveHandler(this);
			}
			
			this.Callback=Callback;
			this.Obj=Obj;
			// Array and list forms copy the types and size Data to match; any other value is cast
			// to one FILELOADER_DATA, and a value of another type fails that cast.
			if(Types instanceof FILELOADER_DATA[])
			{
				FILELOADER_DATA[] _Types=(FILELOADER_DATA[])Types;
				this.DataType=new FILELOADER_DATA[_Types.length];
				for(int i=0;i<_Types.length;i++)
					this.DataType[i]=_Types[i];
				this.DataCount=_Types.length;
				this.Data=new Object[_Types.length];
			}
			else if(Types instanceof ArrayList)
			{
				ArrayList<FILELOADER_DATA> _Types=(ArrayList<FILELOADER_DATA>)Types;
				this.DataType=new FILELOADER_DATA[_Types.size()];
				for(int i=0;i<_Types.size();i++)
					this.DataType[i]=_Types.get(i);
				this.DataCount=_Types.size();
				this.Data=new Object[_Types.size()];
			}
			else
			{
				this.DataType=new FILELOADER_DATA[1];
				this.DataType[0]=(FILELOADER_DATA)Types;
				this.DataCount=0;
				this.Data=new Object[1];
			}
			this.NowDataCount=0;
		}
	}
	
	/**
	 * Worker used only when Volley is off; several share FileLoader.MessageQueue, and each request
	 * is handled by whichever worker takes it.
	 */
	protected class CLoaderThread extends Thread
	{
		private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	    
		protected CFileLoader FileLoader;
		
		public CLoaderThread(CFileLoader FileLoader)
		{
			this.FileLoader=FileLoader;
		}

		/**
		 * Concatenates lines with their terminators dropped, so multi-line text comes back on one
		 * line; any read error yields null.
		 */
		protected String ReadString(InputStream stream)
		{
			String Ret=null;
			try
			{
                String line;
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(stream));

                while ((line = br.readLine()) != null)
                    sb.append(line);
                
                br.close();
                Ret=sb.toString();
			}
			catch (Exception e){  }
			
			return Ret;
		}
		
		protected byte[] ReadBinary(InputStream stream)
		{
			byte[] Ret=null;
			try
			{
				Ret=Utility.toByteArray(stream);
			}
			catch (Exception e){  }
			
			return Ret;			
		}
		
		protected Bitmap ReadImage(InputStream stream)
		{
			Bitmap Ret=null;
			try
			{
				Ret = BitmapFactory.decodeStream(stream);
			}
			catch (Exception e){  }
			
			return Ret;
		}

		/**
		 * Blocking GET whose result depends on Type; any exception is logged and turns into null,
		 * and the finally block disconnects on both success and failure.
		 */
		protected Object DoGet(String Url,FILELOADER_DATA Type,boolean AdjustTextureTo2N)
		{
			Object Ret=null;

		    HttpURLConnection urlConnection=null;
		    try
		    {
		        URL url=new URL(Url);
		        urlConnection=(HttpURLConnection)url.openConnection();
		        InputStream in= new BufferedInputStream(urlConnection.getInputStream());

                switch(Type)
                {
                	case TEXT:
                		Ret=ReadString(in);
                		break;
                	case BINARY:
                		Ret=ReadBinary(in);
                		break;
                	case XML:
                		Ret=ReadString(in);
                		break;
                	case IMAGE:
						case RAW_IMAGE_RGBA:
						case RAW_IMAGE_RGB:
						case RAW_IMAGE_AUTO:
                		Bitmap image=ReadImage(in);
                        // Resizing happens only when Utility.AdjustTextureSize changes the
                        // dimensions; the old Bitmap is recycled once the resized copy exists.
                        if(image!=null && AdjustTextureTo2N)
                		{
                			Size size=new Size(image.getWidth(),image.getHeight());
                			Utility.AdjustTextureSize(size, null);
                			if(size.cx!=image.getWidth() || size.cy!=image.getHeight())
                			{
                                Bitmap newImage=Utility.ResizeBitmap(image,size.cx,size.cy);
                				image.recycle();
                				image=newImage;
                			}
                		}
                		if(image!=null)
                		{
							switch(Type){
								case IMAGE:
									Ret=image;
									break;
								// The RawBitmap is built before the source Bitmap is recycled, so
								// only IMAGE hands a live Bitmap to the caller.
								case RAW_IMAGE_RGBA:
									Ret=new RawBitmap(image, RawBitmap.TYPE.RGBA);
									image.recycle();
									break;
								case RAW_IMAGE_RGB:
									Ret=new RawBitmap(image, RawBitmap.TYPE.RGB);
									image.recycle();
									break;
								case RAW_IMAGE_AUTO:
									Ret=new RawBitmap(image);
									image.recycle();
									break;
							}
                		}
                		break;
                }
		    }
		    catch(Exception e) { Log.d("CFileLoader",e.toString()); Ret=null; }
		    finally
		    {
		        if(urlConnection!=null)
		            urlConnection.disconnect();
		    }
		    
			return Ret;
		}

		/**
		 * Sends PostData as a JSON body and reads the reply; only TEXT produces a value here,
		 * every other Type leaves the result null.
		 */
		protected Object DoGet_Post(String Url,FILELOADER_DATA Type,boolean AdjustTextureTo2N,VarStruct PostData)
		{
			Object Ret=null;

			HttpURLConnection urlConnection=null;
			try
			{
				URL url=new URL(Url);
				urlConnection=(HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.addRequestProperty("Content-Type", "application/json");
				urlConnection.addRequestProperty("User-Agent", "DorlaVex TileMap Client Library 10.0");

				OutputStream out = urlConnection.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(out, "utf-8");
				String sJson =PostData.ToJson();
				osw.write(sJson);
				osw.close();

				InputStream in= new BufferedInputStream(urlConnection.getInputStream());

				switch(Type)
				{
					case TEXT:
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String allString = "";
						String outputString = "";
						while ((outputString = br.readLine()) != null)
							allString += outputString;
						in.close();

						Ret=allString;
						break;

				}
			}
			catch(Exception e) { Log.d("CFileLoader",e.toString()); Ret=null; }
			finally
			{
				if(urlConnection!=null)
					urlConnection.disconnect();
			}

			return Ret;
		}

		private SSLContext getSSLContext() {
			SSLContext sslContext = null;
			try {
				sslContext = SSLContext.getInstance("TLS");
				// Platform default trust managers
				sslContext.init(null, null, new SecureRandom());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sslContext;
		}
		
		/**
		 * Loops until GetMessage returns null; each request's result, null included, is reported
		 * to SetData so its set can still complete.
		 */
		public void run()
		{
			Object Msg;
			while((Msg=FileLoader.MessageQueue.GetMessage())!=null)
			{				
				if(Msg instanceof SendObject)
				{
					SendObject Data=(SendObject)Msg;
					if(Data.PostData==null)
						FileLoader.SetData(Data.CmdId, Data.index, DoGet(Data.Url, Data.Type,Data.AdjustTextureTo2N));
					else
						FileLoader.SetData(Data.CmdId, Data.index, DoGet_Post(Data.Url, Data.Type,Data.AdjustTextureTo2N,Data.PostData));
				}
			}
		}
	}
	
	/**
	 * One queued unit of work: a single URL plus the command id and slot index its result must be
	 * stored under; a null PostData means GET.
	 */
	protected class SendObject
	{
		public int CmdId;
		public int index;
		public String Url;
		public FILELOADER_DATA Type;
		public boolean AdjustTextureTo2N;
		public VarStruct PostData;

		public SendObject(int CmdId, int index, String Url, FILELOADER_DATA Type,boolean AdjustTextureTo2N,VarStruct PostData)
		{
			this.CmdId=CmdId;
			this.index=index;
			this.Url=Url;
			this.Type=Type;
			this.AdjustTextureTo2N=AdjustTextureTo2N;
			this.PostData=PostData;
		}
	}

	protected class CDataReceiveHandler extends Handler
	{
		protected CCmdSet CmdSet;
		
		public CDataReceiveHandler(CCmdSet CmdSet)
		{
			super();
			this.CmdSet=CmdSet;
		}
		
		/**
		 * Queues WM_DATA on this handler's thread, so handleMessage runs the set's callback there
		 * instead of on the network thread.
		 */
		public void Do(){sendEmptyMessage(WM_DATA);}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			android.os.Process.myTid();
			if(msg.what==WM_DATA)
				CmdSet.Callback();
		}
	}


	protected static final int WM_DATA=1;

	/**
	 * Only incremented through AllocId, which every caller reaches while holding CmdSetMap, so ids
	 * stay unique.
	 */
	protected int MaxId=0;
	protected final HashMap<Long,CCmdSet> CmdSetMap=new HashMap<Long,CCmdSet>();
	/**
	 * Completed sets waiting for Callback(boolean); filled only for sets not using a handler.
	 */
	protected final ArrayList<CCmdSet> CmdSetBuffer=new ArrayList<CCmdSet>();
	private final CMessageQueue MessageQueue=new CMessageQueue();
	/**
	 * Stays null in Volley mode, where no worker threads are started.
	 */
	protected CLoaderThread[] Thread=null;
	protected boolean UseVolley=true;

	private static CFileLoader SingletonInstance=null;
	private static Context Ctx = null;
	/**
	 * Read when each Volley request is created, so SetRetryPolicy affects only later requests.
	 */
	private static int MAX_TIMEOUT_MS = 2500;
	private static int MAX_RETRIES_COUNT = 1;

	private CFileLoader(int ThreadCount,boolean UseVolley)
	{
		this.UseVolley = UseVolley;
		if(!UseVolley) {
			// A zero or negative count falls back to four workers.
			if (ThreadCount <= 0)
				ThreadCount = 4;
			MessageQueue.Init();
			Thread = new CLoaderThread[ThreadCount];

			for (int i = 0; i < ThreadCount; i++) {
				try {
					Thread[i] = new CLoaderThread(this);
					Thread[i].start();
				} catch (Exception e) {
					Log.d("CFileLoader", e.toString());
				}
			}
		}
	}

	public CFileLoader(int ThreadCount)
	{
		this(ThreadCount, false);
	}

	private CFileLoader()
	{
		this(0, true);
	}

	/**
	 * Lazily creates a Volley-mode loader on the first call; later calls return the same instance.
	 */
	public static CFileLoader GetInstance() {
		if(SingletonInstance==null)
			SingletonInstance = new CFileLoader();
		return SingletonInstance;
	}

	/**
	 * Passed to CVolleyManager.GetInstance for every Volley request, so it should be set before
	 * the first GetData in Volley mode.
	 */
	public static void SetContextForVolley(Context context){
		Ctx = context;
	}

	public static void SetRetryPolicy(int maxTimeoutMS, int maxRetryCount){
		MAX_TIMEOUT_MS = maxTimeoutMS;
		MAX_RETRIES_COUNT = maxRetryCount;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Pending sets are delivered with their partial data before the workers are joined.
		MessageQueue.DeInit();
		synchronized(CmdSetMap)
		{
			if(CmdSetMap.size()>0)
			{
				CCmdSet[] CmdSets=CmdSetMap.values().toArray(new CCmdSet[0]);
				for(int i=0;i<CmdSets.length;i++)
					CmdSets[i].Callback();
				CmdSetMap.clear();
			}
		}
		if(Thread!=null)
		{
			for(int i=0;i<Thread.length;i++)
			{
				try{Thread[i].join();}catch(Exception e){}
			}
			Thread=null;
		}
		
		super.finalize();
	}
	
	protected int AllocId()
	{
		return ++MaxId;
	}
	
	/**
	 * Lock order is CmdSetMap then CmdSetBuffer. An unknown CmdId, such as one already completed
	 * or aborted, is ignored, so late results after Abort are dropped.
	 */
	protected void SetData(int CmdId,int index,Object Data)
	{
		synchronized(this.CmdSetMap)
		{
			CCmdSet CmdSet=this.CmdSetMap.get((long)CmdId);
			if(CmdSet!=null)
			{
				if(CmdSet.SetData(index, Data))
				{
					// Removed before delivery so a completed set is delivered only once even if
					// more results arrive for it.
					CmdSetMap.remove((long)CmdId);
					if(CmdSet.IsUseHandler())
						CmdSet.DoInHandlerThread();
					else
					{
						synchronized(CmdSetBuffer)
						{
							CmdSetBuffer.add(CmdSet);
						}
					}
						
				}
			}
		}
	}

	/**
	 * Urls[i] is stored in slot i of the result array, and Types must have at least as many
	 * entries as Urls. The set is registered before any request is queued, so even a very fast
	 * response finds it in the map. With an empty Urls nothing is queued, so the callback fires
	 * only through Abort.
	 */
	public int GetData(Object UseType,
			String[] Urls,
			FILELOADER_DATA[] Types,
			CFileLoaderCallback Callback,
			Object Obj,
			boolean AdjustTextureTo2N)
	{
		int Ret;

		if (UseVolley) {
			synchronized (CmdSetMap) {
				Ret = AllocId();
				CmdSetMap.put((long) Ret, new CCmdSet(this, UseType, Types, Callback, Obj));
				for (int i = 0; i < Urls.length; i++) {
					Request request = null;
					switch (Types[i]) {
						case IMAGE:
						case RAW_IMAGE_RGBA:
						case RAW_IMAGE_RGB:
						case RAW_IMAGE_AUTO:
							request = createImageRequest(Urls[i], i, AdjustTextureTo2N, Types[i], Ret);
							break;

						case TEXT:
						case XML:
							request = createStringReqeust(Urls[i], i, Ret);
							break;

						case BINARY:
							request = createBinaryReqeust(Urls[i], i, Ret);
							break;
					}
					CVolleyManager.GetInstance(Ctx).AddToRequestQueue(request);
				}
			}
		} else {
			synchronized (CmdSetMap) {
				Ret=AllocId();
				CmdSetMap.put((long) Ret, new CCmdSet(this, UseType, Types, Callback, Obj));
				for(int i=0;i<Urls.length;i++)
					MessageQueue.PostMessage(new SendObject(Ret, i, Urls[i],Types[i], AdjustTextureTo2N,null));
			}
		}
		return Ret;
	}

	/**
	 * Same flow as the array form, with results in the order of Urls.
	 */
	public int GetData(Object UseType,
			ArrayList<String> Urls,
			ArrayList<FILELOADER_DATA> Types,
			CFileLoaderCallback Callback,
			Object Obj,
			boolean AdjustTextureTo2N)
	{
		int Ret;

		if(UseVolley){
			synchronized(CmdSetMap)
			{
				Ret=AllocId();
				CmdSetMap.put((long)Ret, new CCmdSet(this,UseType,Types,Callback,Obj));
				for(int i=0;i<Urls.size();i++) {
					Request request = null;
					switch (Types.get(i)) {
						case IMAGE:
						case RAW_IMAGE_RGBA:
						case RAW_IMAGE_RGB:
						case RAW_IMAGE_AUTO:
							request = createImageRequest(Urls.get(i), i, AdjustTextureTo2N, Types.get(i), Ret);
							break;

						case TEXT:
						case XML:
							request = createStringReqeust(Urls.get(i), i, Ret);
							break;

						case BINARY:
							request = createBinaryReqeust(Urls.get(i), i, Ret);
							break;
					}
					CVolleyManager.GetInstance(Ctx).AddToRequestQueue(request);
				}
			}
		}
		else {
			synchronized(CmdSetMap)
			{
				Ret=AllocId();
				CmdSetMap.put((long)Ret, new CCmdSet(this,UseType,Types,Callback,Obj));
				for(int i=0;i<Urls.size();i++)
					MessageQueue.PostMessage(new SendObject(Ret, i, Urls.get(i), Types.get(i), AdjustTextureTo2N, null));
			}
		}
		return Ret;
	}

	public int GetData(Object UseType,
			String Url,
			FILELOADER_DATA Type,
			CFileLoaderCallback Callback,
			Object Obj,
			boolean AdjustTextureTo2N)
	{
		// Single-URL form: the callback receives the value itself rather than an array.
		return GetData(UseType, Url, Type, Callback, Obj,
				AdjustTextureTo2N, null);
	}

	public int GetData(Object UseType,
                       String Url,
                       FILELOADER_DATA Type,
                       CFileLoaderCallback Callback,
                       Object Obj,
                       boolean AdjustTextureTo2N,
                       VarStruct PostData)
	{
		int Ret;

		// In Volley mode the request is built after the lock is released, but the set is already
		// registered, so its response still finds it.
		if(UseVolley){
			Request request = null;

			if(PostData == null){
				synchronized (CmdSetMap)
				{
					Ret = AllocId();
					CmdSetMap.put((long) Ret, new CCmdSet(this, UseType, Type, Callback, Obj));
				}
				switch (Type)
				{
					case IMAGE:
					case RAW_IMAGE_RGBA:
					case RAW_IMAGE_RGB:
					case RAW_IMAGE_AUTO:
						request = createImageRequest(Url, 0, AdjustTextureTo2N, Type, Ret);
						break;

					case TEXT:
					case XML:
						request = createStringReqeust(Url, 0, Ret);
						break;

					case BINARY:
						request = createBinaryReqeust(Url, 0, Ret);
						break;
				}
			}
			else{
				synchronized (CmdSetMap) {
					Ret = AllocId();
					CmdSetMap.put((long) Ret, new CCmdSet(this, UseType, Type, Callback, Obj));
				}
				// With PostData the Type does not pick a request: the reply is always delivered as
				// a String.
				request = createStringRequest_Post(Url, 0, PostData, Ret);
			}
			CVolleyManager.GetInstance(Ctx).AddToRequestQueue(request);
		}
		else{
			synchronized (CmdSetMap) {
				Ret = AllocId();
				CmdSetMap.put((long) Ret, new CCmdSet(this, UseType, Type, Callback, Obj));
				// The worker decides GET or POST from PostData; a POST there yields a result only
				// for TEXT.
				MessageQueue.PostMessage(new SendObject(Ret, 0, Url, Type, AdjustTextureTo2N, PostData));
			}
		}

		return Ret;
	}

	/**
	 * Errors store null in the slot so the set still counts toward completion and its callback
	 * fires.
	 */
	private Request createBinaryReqeust(String Url, final int Index, final int Ret){
		return new BinaryRequest(Url, Index, new MultiRequestListener<byte[]>() {
			@Override
			public void onResponse(byte[] response, int index) {
				SetData(Ret, index, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				SetData(Ret, Index, null);
				Log.i("volley", "BinaryError:" + error.getNetworkTimeMs());
			}
		}).setRetryPolicy(new DefaultRetryPolicy(
				MAX_TIMEOUT_MS,
				MAX_RETRIES_COUNT,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * Same decoding, resizing and RawBitmap conversion as the worker path, applied to the
	 * downloaded bytes on the listener's thread.
	 */
	private Request createImageRequest(String Url, final int Index, final boolean AdjustTextureTo2N,
									   final FILELOADER_DATA Type, final int Ret){

		return new BinaryRequest(Url, Index, new MultiRequestListener<byte[]>() {
			@Override
			public void onResponse(byte[] response, int index) {
				Object result = null;
				Bitmap image = ReadImage(response);
				if (image != null && AdjustTextureTo2N) {
					Size size = new Size(image.getWidth(), image.getHeight());
					Utility.AdjustTextureSize(size, null);
					if (size.cx != image.getWidth() || size.cy != image.getHeight()) {
						Bitmap newImage = Utility.ResizeBitmap(image, size.cx, size.cy);
						image.recycle();
						image = newImage;
					}
				}

				if (image != null) {
					switch (Type) {
						case IMAGE:
							result = image;
							break;
						case RAW_IMAGE_RGBA:
							result = new RawBitmap(image, RawBitmap.TYPE.RGBA);
							image.recycle();
							break;
						case RAW_IMAGE_RGB:
							result = new RawBitmap(image, RawBitmap.TYPE.RGB);
							image.recycle();
							break;
						case RAW_IMAGE_AUTO:
							result = new RawBitmap(image);
							image.recycle();
							break;
					}
				}

				SetData(Ret, index, result);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				SetData(Ret, Index, null);
				Log.i("volley", "ImageError:" + error.getNetworkTimeMs());
			}
		}).setRetryPolicy(new DefaultRetryPolicy(
				MAX_TIMEOUT_MS,
				MAX_RETRIES_COUNT,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * The bytes are decoded as UTF-8, so unlike the worker path, line breaks are kept.
	 */
	private Request createStringReqeust(String Url, final int Index, final int Ret){
		return new BinaryRequest(Url, Index, new MultiRequestListener<byte[]>() {
			@Override
			public void onResponse(byte[] response, int index) {
				SetData(Ret, index, ReadString(response));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				SetData(Ret, Index, null);
				Log.i("volley", "StringError:" + error.getNetworkTimeMs());
			}
		}).setRetryPolicy(new DefaultRetryPolicy(
				MAX_TIMEOUT_MS,
				MAX_RETRIES_COUNT,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	private Request createStringRequest_Post(String Url, final int Index,
											 VarStruct PostData, final int Ret){
		return new StringRequest_Post(Url, PostData, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Success always stores into slot 0; the callers pass Index 0 as well, so the
				// error path writes the same slot.
				SetData(Ret,0,response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				SetData(Ret,Index,null);
				Log.i("volley","Error:" + error.getLocalizedMessage());
			}
		}).setRetryPolicy(new DefaultRetryPolicy(
				MAX_TIMEOUT_MS,
				MAX_RETRIES_COUNT,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * Returns null when the bytes are not a decodable image or when decoding throws.
	 */
	protected Bitmap ReadImage(byte[] binary)
	{
		Bitmap image=null;

		try {
			image=BitmapFactory.decodeByteArray(binary,0,binary.length);
		} catch (Exception e) {}

		return image;
	}

	/**
	 * Delivers the set's callback at once on the calling thread while CmdSetMap is held, then
	 * drops the set so later results are ignored; returns false if the id is unknown or already
	 * finished.
	 */
	public boolean Abort(int CmdId)
	{
		boolean Ret=false;
		synchronized (CmdSetMap) {
			CCmdSet CmdSet=CmdSetMap.get((long)CmdId);
			if(CmdSet!=null){
				CmdSet.Callback();
				CmdSetMap.remove((long)CmdId);
				Ret=true;
			}
		}
		return Ret;
	}

	protected String ReadString(byte[] binary)
	{
		String Ret=null;

		Charset.availableCharsets();
		Charset cs=Charset.forName("UTF-8");
		Ret=new String(binary,cs);

		return Ret;
	}

	/**
	 * Returns true if at least one pending set was delivered; sets already moved to CmdSetBuffer
	 * are not affected.
	 */
	public boolean Abort()
	{
		boolean Ret=false;
		synchronized (CmdSetMap) {
			for (CCmdSet CmdSet: CmdSetMap.values()){
				if(CmdSet!=null){
					CmdSet.Callback();
					Ret=true;
				}
			}
			CmdSetMap.clear();
		}

		return Ret;
	}
	
	/**
	 * Walks backwards so remove(i) does not skip entries. Sets are therefore delivered in reverse
	 * completion order. With DependOnThread true, only sets whose ThreadId matches the calling
	 * thread are delivered. The callbacks run after the buffer is released, so one may call GetData
	 * while SetData holds the map and waits for the buffer.
	 */
	public void Callback(boolean DependOnThread)
	{
		ArrayList<CCmdSet> Ready=new ArrayList<CCmdSet>();
		synchronized(CmdSetBuffer)
		{
			if(CmdSetBuffer.size()>0) 
			{
		        for(int i=CmdSetBuffer.size()-1;i>=0;i--)
		        {
		        	// ThreadId may have come from an Integer or Long UseType rather than from the
		        	// thread that called GetData.
		        	if(DependOnThread==false || CmdSetBuffer.get(i).IsInSameThread())
			        {
		        		Ready.add(CmdSetBuffer.get(i));
			            CmdSetBuffer.remove(i);
			        }
		        }
			}
		}
		for(CCmdSet CmdSet: Ready)
			CmdSet.Callback();
	}
}
