/*
 * Main screen of a VPN client: it lists servers read as JSON from the local database, starts or
 * stops LegacyVPNService, and shows connection messages, a countdown timer and a log drawer.
 * Status comes back through two listener routes, iStatus state updates and LegacyVPNService status
 * ids, plus a countdown broadcast. Those updates refresh the text, lock the server spinner while
 * connected and drive banner and interstitial ad loading. Ads are gated on the user-consent state
 * from the consent library. An update manager can replace the stored server data and recreate the
 * activity so the list is rebuilt.
 */
package co.syvovex.datafreedom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.syvovex.datafreedom.adapter.LogsAdapter;
import co.syvovex.datafreedom.adapter.ServerAdapter;
import co.syvovex.datafreedom.core.iConfig;
import co.syvovex.datafreedom.encryption.DataBaseHelper;
import co.syvovex.datafreedom.logger.ConnectionStatus;
import co.syvovex.datafreedom.logger.iStatus;
import co.syvovex.datafreedom.model.Server;
import co.syvovex.datafreedom.service.LegacyVPNService;
import co.syvovex.datafreedom.updater.UpdateManager;
import co.syvovex.datafreedom.util.TimerUtils;
import co.syvovex.datafreedom.widget.CenteredToolBar;
import co.syvovex.datafreedom.widget.CircleButton;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.syvovex.ultravpn.R;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
		implements iStatus.StateListener, LegacyVPNService.StatusChangeListener {

	static{
		// Lifts every StrictMode thread check, so disk or network work done on the main thread
		// here or in called code is not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

	}

	private  DataBaseHelper db;
	private TextView tvMsg, tvTime ;
	private int retry_count = 0;
	private CircleButton btnConnect;
	private Spinner server;
	private LogsAdapter mAdapter;
	private ServerAdapter adapter;
	private CenteredToolBar toolbar_main;
	private SharedPreferences sp;
	private UpdateManager updateMng;
	private AlertDialog.Builder updateDialogBuilder;
	private AlertDialog updateDialog ;
	private DrawerLayout mainDraw;
	private Handler mHandler;
	/**
	 * Backing list shared with the spinner's ServerAdapter; loadServ refills this same instance
	 * and notifies the adapter, so replacing the reference would detach the adapter from later
	 * updates.
	 */
	ArrayList<Server> serv = new ArrayList<>();



	@Override
	public void onLog(String message) {
		// Only two exact messages get a response; any other log text is ignored here.
		if(message.equals("Invalid")) {
			Toast.makeText(MainActivity.this, "Invalid Username or Password!",
					Toast.LENGTH_LONG).show();
		}else if(message.equals("multiple_device")) new AlertDialog.Builder(this).setMessage("Account used in another device\nPlease check user account").setPositiveButton("OK", null).create().show();
	}


	@Override
	public void onStatusChanged(int id) {
		// Id 0 shows a ready interstitial, or starts loading one when none is ready, and then
		// reloads the banner; id 1 only preloads an interstitial; other ids do nothing.
		switch(id){
			case 0:
				if (consentInformation.canRequestAds()) {
					if (mInterstitialAd != null) {
						mInterstitialAd.show(MainActivity.this);
					} else {
						Log.d("TAG", "The interstitial ad wasn't ready yet.");
						loadInter();
					}
				}
				loadBanner();
				break;


			case 1 : loadInter(); break;

		}
	}

	@Override
	public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level,Intent intent) {
		// mHandler is created on the main thread in onCreate, so posting moves the text and
		// spinner changes onto the UI thread; the state listener is only added in onResume, after
		// mHandler exists.
		mHandler.post(new Runnable() {
			public void run() {
				tvMsg.setText(logmessage);
				updateLayout();
			}
		});

	}

	private void updateGUI(Intent intent) {
		// update the UI with the remaining time
		long timeleft = intent.getLongExtra("countdown", 0);
		// A broadcast without the countdown extra falls back to 0.
		tvTime.setText(TimerUtils.getIntervalTime(timeleft));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		ConsentRequestParameters params = new ConsentRequestParameters
				.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		// Consent is fetched asynchronously, so the ad loads at the end of onCreate may run before
		// it resolves and then do nothing until a later status callback retries them.
		consentInformation.requestConsentInfoUpdate(
				this,
				params,
				() -> {
					UserMessagingPlatform.loadAndShowConsentFormIfRequired(
							this,
							(FormError loadAndShowError) -> {
								if (loadAndShowError != null) {
									// Consent gathering failed.
									Log.w("TAG", String.format("%s: %s",
											loadAndShowError.getErrorCode(),
											loadAndShowError.getMessage()));
								}

								consentInformation.canRequestAds();

							}
					);
				},
				(FormError requestConsentError) -> {
					// Consent gathering failed.
					Log.w("TAG", String.format("%s: %s",
							requestConsentError.getErrorCode(),
							requestConsentError.getMessage()));
				});

		sp = App.getDefaultSharedPreferences();
		db =  new DataBaseHelper(this);

		setContentView(R.layout.main);

		mainDraw = findViewById(R.id.drawerLayout);
		toolbar_main = findViewById(R.id.toolbar_main);
		toolbar_main.setTitle(R.string.app_name);
		this.setSupportActionBar(toolbar_main);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mainDraw, toolbar_main, R.string.app_name, R.string.app_name);
        mainDraw.setDrawerListener(toggle);
        toggle.syncState();

		// The listener reads updateDialogBuilder and updateDialog, which are assigned further down
		// in onCreate, so it depends on no update result arriving before those lines run.
		updateMng = new UpdateManager(this, new UpdateManager.Listener() {
			@Override
			public void onUpdateAvailable(final String changelog,final  String  data, final JSONObject obj) throws Exception {
				updateDialogBuilder.setTitle("Update!");
				updateDialogBuilder.setMessage("Update has been available!\nDo you want to update now?\n\n"
						+ changelog);
				updateDialogBuilder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// Stores the new version, writes the downloaded data into database row
							// "1", then recreates the activity so onCreate runs loadServ again on
							// the new data; any exception in these steps shows "Update Fail"
							// instead.
							sp.edit().putString("CurrentConfigVersion",
									obj.getString("Version")).commit();
							db.updateData("1", data);
							showSnack("Update Success");
							MainActivity.this.recreate();
						} catch (Exception e) {
							showSnack("Update Fail");
						}
					}
				});

				updateDialogBuilder.setNegativeButton("LATER", null);
				updateDialog.setCanceledOnTouchOutside(false);
				// Checking the current dialog prevents a second update prompt from stacking on one
				// that is already visible; the reference is then replaced by the newly shown
				// dialog.
				if (!updateDialog.isShowing())
					updateDialog = updateDialogBuilder.show();
			}

			@Override
			public void onUpdateUnavailable() throws Exception {
			}

			@Override
			public void onException(String error) {
				showSnack(error);
			}
		}, sp);
		try {
			// Hands a fixed encoded string to the update manager; any exception is swallowed so
			// setup continues without it.
			updateMng.initDef("fvH/L+jsl6E6pn8QpiR7xpJ/tGqGus+egWBQNuWKChtWErZpQYyPnVQ6WEIhEdZJjFkW1Ji4acChYsJivRcSzotHwH+UjaIeZagLUYmkSxa+zzRlMPUKW79h8vjNa1STXVWm9mZL4uqWLEpLybSUUVH2TYzOFXf6FexkKMbp9bYBBoeA0QdRG55QbnWgOTUKpTw4RhowR6Fn6E5S/eTBQyFU6ygj3OXW94OXJ11bYEK8WysF/PiFKR39XvQzHi+VN0mKBvXVj7NUteXrET8Za+L0sGG9Eev7pZczygduJ787cbTFlAbrGPhhqEREnVjN4Rlzx1gJuZbH6eMW018MvsuvqLmRa+8nNIfPaORKJ+PkIRaPdOt4hxuL3RaKqH6fqOWd4OKEloc4RkK80dKhcFhn1FX+spFPrweuPovWDULJrYmMTVzFHt6p8RsugPjE3yVYbWF2PAnDPwzniIB/0SzZBNtHd/6YZwqSfmcaJDyatQxhpxCR1PUJLn6Om08097QnSmQgGA1XCBFyQIzFxCYT63Vm+CRytT28JvpWDT07cUWsIctwfR56Nu9DJ0HYE66iWPk1aabgObB/JxjPLG4GGtaHlKMS/hi9ewDI/ab9Kppg55akuwUqiaYJI1PqYT3cifiYpEMlqXDMEbR2RYYddtBLGF1X3rb40BzX6YL3u46YIRk9Q4rNxgDk0icS885HKy8lIKddzqDVWzFYllelEbIfAnwsFiLy+sGRmjw/8xf3/T8bsNRA0oT3lHvlc2erEhLTJWRDe+3puOT32r+v/61PpeLAn2dnRtLFPFgxYl6tSH3Ax5jkyZDOXt0WMeNzlMs/B6wkkzbU41VTMqEzG+KrxRi1lugtRnWKwn/MzKDFhEVNniqiRbZE33S7CBb7L7OVrWE+O+0yoZDcIZwTsJl1pAdQKk6qyoYjUiBoN2haSqSi3fvdx20zT78Q0XzLaHGaL5XtrdSCWCYfksiAXtLoM+FWuAEm+S0NWsSWTl/lIvrhHElx7FpZdrJ8bNMF4p2Vcjb+mw13qI5XFJun3rWMN20nBAfa7Cm1anbQBvYYVMfbD0jRR5uAfD/Ks3AjTgZen8Mkt9ZQSSk7Du9WPFViQlCipcOXLS4hpphQuEkx8Cv4dyL854rHSYecbWHm6hEJLWfFaPSYwzucJHOh2hbeHWf/LZ9etQ/y1x/NWpg0gMGqdOSCaCn2j8PmDms+0is73LNTrSyYilP1TkX6V6Rbcx3AP311BA==");
		} catch (Exception rsae) {
		}

		updateDialogBuilder = new AlertDialog.Builder(this);
		updateDialog = updateDialogBuilder.create();
		mHandler = new Handler();
		LegacyVPNService.addOnStatusChangedListener(this);
		RecyclerView mDrawerList = findViewById(R.id.recyclerDrawerView);

		LinearLayoutManager llm = new LinearLayoutManager(this);

		mAdapter = new LogsAdapter(llm, this);
		mAdapter.setLogLevel(iStatus.LEVEL_INFO);
		mDrawerList.setAdapter(mAdapter);
		mDrawerList.setLayoutManager(llm);
		mAdapter.scrollToLastPosition();


        server = findViewById(R.id.server);
		adapter = new ServerAdapter(this, serv);
		server.setAdapter(adapter);
		// Restores the saved spinner index, which the listener below keeps current on every
		// selection.
		server.setSelection(sp.getInt("ServerPos", 0));

        server.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                sp.edit().putInt("ServerPos", position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

		tvTime = findViewById(R.id.txtTime);
		tvMsg = findViewById(R.id.txtConnectedStatus);


		btnConnect = findViewById(R.id.connect);
		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the log and reads the selected server entry before deciding whether to
				// stop or start, so both paths do this work.
				iStatus.deleteLog();
				readCurrentServer(server.getSelectedItemPosition());
				// When the service is already running the button acts as a disconnect and skips
				// the permission and start logic.
				if (LegacyVPNService.isRunning) {
					Intent intent = new Intent(MainActivity.this,LegacyVPNService.class);
					intent.setAction("STOP");
					startService(intent);
					return;
				}
				mainDraw.openDrawer(GravityCompat.START);

				// prepare returns null once VPN permission is already granted; in that case
				// onActivityResult is called directly with request code 0 and RESULT_OK so both
				// paths reach the same start code.
				Intent vpnPrepareIntent = VpnService.prepare(MainActivity.this);

				// Ask for the VPN permission first if it has not been granted yet
				if (vpnPrepareIntent != null) {
					req_vpn(vpnPrepareIntent);
				} else {
					onActivityResult(0, Activity.RESULT_OK, null);
				}
			}
		});

		// Fills the spinner after its adapter is attached; list positions equal the JSON array
		// indexes that readCurrentServer later uses.
		loadServ();

		RelativeLayout layout  = findViewById(R.id.xAdView);
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		layout.addView(adView);
		// Both ad loads return immediately if consent does not yet allow ad requests.
		loadBanner();
		loadInter();
		telegram();
	}



	void telegram(){
		new AlertDialog.Builder(this).setTitle("Join Us On Telegram?")
				.setMessage("We have a telegram support group where we post and discuss about settings, new features and also assist Our users.\n\nWould you like to join us there?")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("YES PLEASE", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_group")));
					}
				})
				.setNeutralButton("LATER",null).create().show();
	}

	/**
	 * Shows an explanation first; the system permission screen only opens after ACCEPT, with
	 * request code 0 matching onActivityResult.
	 */
	void req_vpn(final Intent prepare){
		new AlertDialog.Builder(this)
				.setMessage("This app requires the \"VPN Service permission\" in order to" +
						" create a virtual private network to securely route the" +
						" internet traffic from this device through our servers to provide" +
						" security and anonymity.")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(prepare, 0);
					}
				})
				.setNeutralButton("DECLINE",null).create().show();
	}
	InterstitialAd mInterstitialAd;
	AdView adView;
	private ConsentInformation consentInformation;
	/**
	 * Atomic flag that starts out false.
	 */
	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

	private void loadBanner() {
		if (consentInformation.canRequestAds()) {
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		}
	}

	private  void loadInter(){


		// The non-null check stops a second load while an ad is already held; the reference is
		// cleared after dismissal or a show failure so this guard lets the next load through.
		if (consentInformation.canRequestAds()) {
			if (mInterstitialAd != null) {
				return ;
			}

			AdRequest adRequest = new AdRequest.Builder().build();
			InterstitialAd.load(this,"ca-app-pub-0000000000000000/1111111111", adRequest,
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd interstitialAd) {
							// The mInterstitialAd reference will be null until
							// an ad is loaded.
							mInterstitialAd = interstitialAd;

							mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
								@Override
								public void onAdDismissedFullScreenContent() {
									super.onAdDismissedFullScreenContent();
									// An interstitial is shown only once, so the used ad is
									// dropped and a fresh one requested right away.
									mInterstitialAd = null;
									loadInter();
								}

								@Override
								public void onAdFailedToShowFullScreenContent(AdError adError) {
									super.onAdFailedToShowFullScreenContent(adError);
									mInterstitialAd = null;
									loadInter();
								}

								@Override
								public void onAdShowedFullScreenContent() {
									super.onAdShowedFullScreenContent();

								}
							});
						}

						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							// A failed load clears the reference and requests again at once.
							mInterstitialAd = null;
							loadInter();
						}
					});
		}
	}
	/**
	 * Same ready-or-load choice as status id 0, without the consent check or banner reload.
	 */
	private void showInter(){
		if (mInterstitialAd != null) {
			mInterstitialAd.show(MainActivity.this);
		} else {
			loadInter();
		}
	}

	/**
	 * Sends the same STOP action as the connect button uses when the service is running.
	 */
	void handleStop() {
		Intent intent = new Intent(this,LegacyVPNService.class);
		intent.setAction("STOP");
		startService(intent);

	}

	private void showSnack(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Expects the stored JSON to hold a "Servers" array whose items carry "name" and "flag"; a
	 * missing key or unparsable data shows the exception message and leaves the list as far as it
	 * was filled.
	 */
	void loadServ() {
		serv.clear();
		try{
			JSONObject base = getBase();
			JSONArray ja = base.getJSONArray("Servers");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject obj = ja.getJSONObject(i);
				Server s = new Server();
				s.title = obj.getString("name");
				s.flag = obj.getString("flag");
				serv.add(s);
			}
			adapter.notifyDataSetChanged();
		}
		catch (Exception err){
			showSnack(err.getMessage());
		}

	}
    /**
     * Fetches entry pos from the same "Servers" array and copies its host, auth string, obfs value
     * and up and down rates into an iConfig; a position past the array end or a missing key throws
     * and is shown as a toast.
     */
    void readCurrentServer(int pos)
    {
    	try{
			iConfig core = new iConfig();
    		JSONObject srv = getBase().getJSONArray("Servers").getJSONObject(pos);
			core.setHost(srv.getString("server"));
			core.setAuth(srv.getString("auth_str"));
			core.setObfs(srv.getString("obfs"));
			core.setUplink(srv.getString("up_mbps"));
			core.setDownlink(srv.getString("down_mbps"));
		}catch(Exception err) {
    		showSnack(err.getMessage());
		}
    }
    /**
     * Parses the stored server data again on each call, so every caller sees the latest database
     * content rather than a cached object.
     */
    JSONObject getBase() throws Exception{
		return new JSONObject(db.getServerData());
	}

	void updateLayout() {
		// The spinner is locked while the service runs, so the server cannot be changed during a
		// connection.
		if (LegacyVPNService.isRunning) {
			server.setEnabled(false);
		} else {
			server.setEnabled(true);
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Request code 0 covers both the system permission screen and the direct call from the
		// connect button; a declined permission leaves the service stopped.
		if (request == 0 && result == Activity.RESULT_OK) {
			Intent intent = new Intent(this, LegacyVPNService.class);
			intent.setAction("START");
			startService(intent);
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add("Update").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem item) {
				  // true marks the check as user-triggered, unlike the automatic false check in
				  // onResume.
				  updateMng.checkUpdate(true);
                  // Returning false leaves the menu item click unconsumed, so normal menu handling
                  // still runs.
                  return false;
              }
          }
			);

		menu.add("Settings").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				prefDiag();
				return false;
			}
		}
		);

		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Edits the up and down rates as free text with "100" as the default; values are saved as
	 * typed, without any number check.
	 */
	void prefDiag(){
		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		TextInputLayout til1 = new TextInputLayout(this);
		final TextInputEditText edt = new TextInputEditText(this);
		edt.setHint("UP Mbps");
		edt.setText(sp.getString("xUdpUp","100"));
		til1.addView(edt);
		lay.addView(til1);
		TextInputLayout til2 = new TextInputLayout(this);
		final TextInputEditText edt2 = new TextInputEditText(this);
		edt2.setHint("DOWN Mbps");
		edt2.setText(sp.getString("xUdpDown","100"));
		til2.addView(edt2);
		lay.addView(til2);
		// Padding values are passed in pixels, so the spacing varies with screen density.
		new AlertDialog.Builder(this).setTitle("Settings").setView(lay,45,50,45,0)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sp.edit().putString("xUdpUp", edt.getText().toString()).commit();
						sp.edit().putString("xUdpDown", edt2.getText().toString()).commit();
					}
				}).setNegativeButton("Cancel",null).create().show();
	}

	/**
	 * Saves username and password under xUser and xPass; there is no cancel button, so the dialog
	 * closes only by back or by tapping outside.
	 */
	void auth_dialog() {
		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		TextInputLayout til1 = new TextInputLayout(this);
		final TextInputEditText edt = new TextInputEditText(this);
		edt.setHint("Username");
		edt.setText(sp.getString("xUser",""));
		til1.addView(edt);
		lay.addView(til1);
		TextInputLayout til2 = new TextInputLayout(this);
		final TextInputEditText edt2 = new TextInputEditText(this);
		edt2.setHint("Password");
		edt2.setText(sp.getString("xPass",""));
		til2.addView(edt2);
		lay.addView(til2);
		new AlertDialog.Builder(this)
				.setTitle("Account").setView(lay,45,0,45,0)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sp.edit().putString("xUser", edt.getText().toString()).commit();
						sp.edit().putString("xPass", edt2.getText().toString()).commit();
					}
				}).create().show();
	}







	/**
	 * Receives the service's countdown broadcasts and updates the timer text.
	 */
	private BroadcastReceiver br = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			updateGUI(intent);
		}
	};
	@Override
	public void onPause() {
		super.onPause();
		// Removes the listener added in onResume so a paused screen gets no state updates.
		iStatus.removeStateListener(this);
		// Unregistering a receiver that was never registered throws, so the exception is ignored
		// here.
		try{unregisterReceiver(br);}catch (Exception e){}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the status listener added in onCreate; without this the service's listener
		// list would keep a reference to the destroyed activity.
		LegacyVPNService.removeOnStatusChangedListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		iStatus.addStateListener(this);

		updateLayout();
		// Runs a non-user-triggered update check on every resume, so returning to the screen can
		// show the update prompt.
		updateMng.checkUpdate(false);
		// The receiver is registered for LegacyVPNService.COUNTDOWN_BR only while the screen is
		// resumed, so the timer text freezes in the background and catches up on the next
		// broadcast.
		registerReceiver(br, new IntentFilter(LegacyVPNService.COUNTDOWN_BR));
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the activity directly; it always goes through the exit or minimize
		// prompt.
		pexit();
	}

	public void update_init(Context context, boolean UserTriggered){
		updateMng.checkUpdate(UserTriggered);
	}

	public void pexit() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("Do you want to minimize or exit?");

		alertDialog.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Semaphore semaphore = new Semaphore(0, true);
				semaphore.release();
				// EXIT kills the whole process, which also ends any VPN service running in it.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		alertDialog.setNegativeButton("MINIMIZE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// MINIMIZE opens the home screen and leaves this activity and any running service
				// alive.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		alertDialog.setNeutralButton("CANCEL", null);
		alertDialog.show();
	}
}
