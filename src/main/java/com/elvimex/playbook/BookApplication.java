/*
 * Serves as the process-wide application object that hands out shared services. At creation it
 * records device identity strings, wires a crash handler and registers a network-state receiver.
 * The media player, package info and data managers are created lazily on first request and then
 * reused by every caller. The static instance is set only at the end of onCreate, and onTerminate
 * releases the player and unregisters the receiver that onCreate registered.
 */
package com.elvimex.playbook;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;

import com.elvimex.playbook.data.BookDataManager;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.data.IRecordDataManager;
import com.elvimex.playbook.data.IUserManager;
import com.elvimex.playbook.data.RecordDataManager;
import com.elvimex.playbook.data.UserManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.CrashHandler;
import com.elvimex.playbook.util.NetWorkStateReceiver;

public class BookApplication extends Application
{
	private static BookApplication sInstance;
	private MediaPlayer mPlayer;
	private String mDeviceUUID;
	private String mOsVersion;
	private String mDeviceName;
	private PackageInfo mInfo;
	private BookInfo mCurrBook;
	private IBookDataManager mManager;
	private boolean isDebuging;
	private IUserManager mUserManager;
	private NetWorkStateReceiver mNetWorkState;
	private IRecordDataManager mRecordManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mDeviceUUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String model = Build.MODEL;
		String serial = Build.SERIAL;
		String manufacturer = Build.MANUFACTURER;
		String osversion = Build.VERSION.RELEASE;
		// Manufacturer and serial are only lower-cased, while spaces in the model also become
		// underscores. For example, "Maker", "Phone X", "AB12" and release "9" give
		// "maker-phone_x-ab12-9".
		mDeviceName = manufacturer.toLowerCase() + "-" + model.toLowerCase().replace(' ', '_') + "-" + serial.toLowerCase() + "-" + osversion;
		mOsVersion = osversion;
		new CrashHandler(this);
		mNetWorkState = new NetWorkStateReceiver();
		mNetWorkState.registerNetWorkChange(this);
		// This is assigned last, so getInstance returns null until onCreate has finished,
		// including while the crash handler and receiver are being set up.
		sInstance = this;
	}

	public static BookApplication getInstance()
	{
		return sInstance;
	}

	/**
	 * One player is created on first call and returned to every later caller. AutoPlayView resets
	 * it and drops its own reference on destroy, but this field keeps the same instance.
	 */
	public MediaPlayer getMediaPlayer()
	{
		if ( mPlayer == null )
		{
			mPlayer = new MediaPlayer();
		}
		return mPlayer;
	}

	@Override
	public void onTerminate()
	{
		System.out.println("OnTerminate");
		// The player is reset before it is released. The receiver is unregistered only if onCreate
		// got as far as creating it.
		if ( mPlayer != null )
		{
			mPlayer.reset();
			mPlayer.release();
		}
		if ( mNetWorkState != null )
		{
			mNetWorkState.unRegisterNetWorkChange(this);
		}
		super.onTerminate();
	}

	public String getDeviceUUID()
	{
		return mDeviceUUID;
	}

	public String getPlatform()
	{
		return "Android";
	}

	public String getOsVersion()
	{
		return mOsVersion;
	}

	public String getDeviceName()
	{
		return mDeviceName;
	}

	public PackageInfo getVersionInfo()
	{
		// If the lookup throws, mInfo stays null, so this call returns null and the next call
		// tries the lookup again.
		if ( mInfo == null )
		{
			try
			{
				mInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return mInfo;
	}

	public BookInfo getCurrBook()
	{
		return mCurrBook;
	}

	public void setCurrBook(BookInfo book)
	{
		mCurrBook = book;
	}

	public IBookDataManager getBookManager()
	{
		if ( mManager == null )
		{
			mManager = new BookDataManager(this);
		}
		return mManager;
	}

	public boolean isDebuging()
	{
		return isDebuging;
	}

	public void setIsDebuging(boolean isDebuging)
	{
		this.isDebuging = isDebuging;
	}

	public IUserManager getUserManager()
	{
		if ( mUserManager == null )
		{
			// The user manager is built on the book manager, so this call also creates the book
			// manager if it does not exist yet.
			mUserManager = new UserManager(this, getBookManager());
		}
		return mUserManager;
	}

	public NetWorkStateReceiver getNetWorkState()
	{
		return mNetWorkState;
	}

	public IRecordDataManager getRecordManager()
	{
		if ( mRecordManager == null )
		{
			mRecordManager = new RecordDataManager(this);
		}
		return mRecordManager;
	}
}
