/*
 * Runs a store detail screen: a Google map with the device's last known location, a list header
 * with the store's name, phone, address and an optional phrase, a call count and average rating
 * fetched from the server and drawn as half-step stars, and a review list loaded page by page.
 * onCreate builds the views, starts location updates and gets the map. onResume fetches the store
 * info and the first review page, starts a thread that redraws the location marker every 2.5
 * seconds, and registers a receiver whose "ReviewListAddPage" broadcast appends the next page.
 * onPause ends that loop through the shared stopped flag and unregisters the receiver. Paging
 * state lives in allReviews (every loaded row), shownReviews (the adapter's list), pageIndex and
 * reviewRowCount, and only the network callbacks update it.
 */
package co.zalravel.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.Review;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.LocationHelper2;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.adapter.ReviewAdapter;
import co.zalravel.ui.widget.FloatingViewNew;

import com.android.volley.Response;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store detail screen. It reads its content from the intent extras "name", "localNumber",
 * "address" and the optional "HC_title", and most widgets live in a list header view rather than
 * in the activity layout.
 */
public class MapActivity extends BaseFragmentActivity {

	/**
	 * Application singleton. It registers and unregisters the review receiver, sends the
	 * location-stop broadcast, starts the settings screen, and supplies the request URL strings.
	 */
	public static final BridgeApplication bridgeApp = BridgeApplication.getInstance();

	private RelativeLayout changeOrderButton, phraseLayout;
	private Context context;
	private TextView 
	titleText, phoneNumberText, addressText, orderText, orderNewestText, orderRatingText,
	phraseText, callCountText, scoreText, personCountText, sortNewestButton, sortRatingButton;
	/**
	 * Both runnables are built once in initViews; a new pollThread is created on every onResume.
	 */
	private Runnable locationLoader, pollRunnable;
	private Thread pollThread;
	/**
	 * Loop condition for pollRunnable. onResume sets it to false; onPause, the call button and the
	 * expand button set it to true.
	 */
	private boolean stopped;
	private ListView reviewListView;
	private ReviewAdapter reviewAdapter;
	/**
	 * shownReviews is the exact list the adapter displays; allReviews collects every row loaded
	 * since the last clearing reload, and each response copies it into shownReviews.
	 */
	private ArrayList<Review> shownReviews, allReviews;
	/**
	 * Review whose last constructor flag is true. It is appended after a full page so the list
	 * shows a row for loading the next page.
	 */
	private Review headerItem;
	private View headerView, mapDivLine, phraseDivLine;
	private String phoneNumber, sortType;
	/**
	 * reviewRowCount is the server's page size and stays 0 until loadReviewRowCount's response
	 * arrives; pageIndex is the next page number to request.
	 */
	private int reviewRowCount, pageIndex;
	private BroadcastReceiver reviewReceiver;

	/**
	 * Stays null until SupportMapFragment.getMap returns a map, so every map call must be guarded
	 * by a null check or isMapReady.
	 */
	private GoogleMap googleMap;
	/**
	 * The marker most recently added for the device location. The my-location bounce animation
	 * moves its anchor.
	 */
	private Marker myLocationMarker;

	private ImageButton expandButton, myLocationButton;
	private ImageView callButton, starReview1Off, starReview1On, starReview1Half,
	starReview2Off, starReview2On, starReview2Half, starReview3Off, starReview3On,
	starReview3Half, starReview4Off, starReview4On, starReview4Half, starReview5Off, starReview5On, starReview5Half;
	private RelativeLayout backButtonLayout, mapLayout, actionBarLayout, writeReviewButtonLayout, changeOrderLayout;


	/**
	 * Handler bound to the thread that creates the activity, so locationLoader's callback can
	 * touch the map through it. Message 1 centres the map on the freshly received last location at
	 * zoom 16.
	 */
	private final Handler mapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				LocationHelper2 locationHelper = LocationHelper2.getInstance(context);
				Location location = locationHelper.getLastLocation();
				if(location!=null){

					LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());;
					myLocationMarker = googleMap.addMarker(new MarkerOptions()
					.position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_loc)));

					// clear removes every marker, including the one just added, and
					// addMyLocationMarker then adds one again, so a single location marker is left
					// and myLocationMarker refers to it.
					googleMap.clear();
					addMyLocationMarker();

					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 16); 
					googleMap.animateCamera (update);
				}
			}
		}
	};

	/**
	 * Receives message 2 from the polling thread every 2.5 seconds and redraws the location marker
	 * from the latest known fix.
	 */
	private final Handler reviewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				// No map could be had (getMap gave null): there is nothing to refresh.
				if (!isMapReady()) {
					break;
				}
				googleMap.clear();
				addMyLocationMarker();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The lists must exist before initViews, because the adapter wraps shownReviews and
		// initViews adds headerItem to allReviews. Updates start before initMap so that a fix may
		// already exist when the map first places its marker.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_review);
		context = this;

		shownReviews = new ArrayList<Review>();
		allReviews = new ArrayList<Review>();
		initViews();
		LocationHelper2.getInstance(this).startUpdates(); //get location for coarse Location Listener
		initMap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the location updates started in onCreate.
		LocationHelper2.getInstance(this).stopUpdates();
	}

	@SuppressLint("CutPasteId")
	private void initViews() {
		pageIndex = 0;
		headerItem = new Review(null, null, null, null, null, false, true);
		// Asynchronous; until its response arrives, reviewRowCount is 0.
		loadReviewRowCount();

		//Action bar bring to front initial
		actionBarLayout = (RelativeLayout)findViewById(R.id.action_bar_layout);
		actionBarLayout.bringToFront();

		mapLayout = (RelativeLayout)findViewById(R.id.map_layout);
		mapDivLine = (View)findViewById(R.id.div_line_map);
		backButtonLayout = (RelativeLayout)findViewById(R.id.btn_back_layout);
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the floating view is running, back brings that view forward and closes this
				// screen; otherwise normal back handling applies.
				if (FloatingViewNew.isRunning()) {
					FloatingViewNew.getInstance().showView();
					finish();
				}
				else
					onBackPressed();
			}
		});

		reviewListView = (ListView) findViewById(R.id.review_list);
		headerView = getLayoutInflater().inflate(R.layout.activity_map, null);
		// The header inflated here holds the phone, address, rating, sort and write-review
		// widgets, so those are looked up through headerView.
		reviewListView.addHeaderView(headerView);
		reviewAdapter = new ReviewAdapter(this, getLayoutInflater(), shownReviews);
		reviewListView.setAdapter(reviewAdapter);

		expandButton = (ImageButton) findViewById(R.id.expand_btn);
		expandButton.bringToFront();
		expandButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Locale.ENGLISH keeps '.' as the decimal separator in the geo: URI on any device
				// locale. The coordinates are fixed, not the device's position.
				String uri = String.format(Locale.ENGLISH, "geo:%f,%f", 37.5658333333, 126.9788888889);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(uri));
				context.startActivity(intent);
				// Leaving for the external map ends the marker polling loop.
				stopped = true;
			}
		});
		// Hidden right after being wired, so it takes no taps until something makes it visible.
		expandButton.setVisibility(View.INVISIBLE);

		final LocationHelper2 locationHelper = LocationHelper2.getInstance(context);
		// Runs on a new thread when no last location exists. The callback only posts message 1, so
		// the map is changed on mapHandler's thread and not on the callback's.
		locationLoader = new Runnable() {
			int count = 0;
			@Override
			public void run() {
				locationHelper.requestLocation(new LocationHelper2.LocationCallback() {
					@Override
					public void onLocationReceived(Location location) {
						mapHandler.obtainMessage(1).sendToTarget();
					}
				});
			}
		};
		// Checks stopped before each 2.5 second sleep, so after stopped turns true it still posts
		// one more message 2 once the current sleep ends. An interrupt is only logged and the loop
		// goes on.
		pollRunnable = new Runnable() {
			@Override
			public void run() {
				while (stopped == false) {
					try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					reviewHandler.obtainMessage(2).sendToTarget();
				}

			}
		};

		myLocationButton = (ImageButton) findViewById(R.id.btn_my_location);
		// With a map present: if the location provider is off it shows the settings dialog; if no
		// fix exists yet it requests one in the background; otherwise it zooms to the fix and
		// bounces the marker.
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (googleMap != null) {

					if(locationHelper.isProviderEnabled()){
						if(locationHelper.getLastLocation() != null){
							Location location = locationHelper.getLastLocation();

							// Zooming to the my location
							CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(
									location.getLatitude(), location.getLongitude()), 16);
							googleMap.animateCamera(update);

							// Marker Animation
							final Handler handler = new Handler();
							final long startTime = SystemClock.uptimeMillis();
							final Interpolator interpolator = new BounceInterpolator();
							handler.post(new Runnable() {
								@Override
								public void run() {
									// t grows from 0 to 1 over 1000 ms, and v = max(1 - bounce(t),
									// 0). At t = 0, v is 1 and the anchor y is 3, so the marker is
									// drawn two image heights above its point. When t reaches 1, v
									// is 0 and the anchor is bottom-centre (0.5, 1), which ends
									// the 16 ms reposting.
									long elapsed = SystemClock.uptimeMillis() - startTime;
									float duration = 1000;
									float t = elapsed / duration;
									float v = Math.max(1 - interpolator.getInterpolation(t), 0);
									myLocationMarker.setAnchor(0.5f, 1 + 2 * v);

									// Repeat till progress is complete.
									if (v > 0.0) {
										// Post again 16ms later.
										handler.postDelayed(this, 16);
									}
								}
							});

						}else{
							// request a location fix in the background
							new Thread(locationLoader).start();
						}

					}else{
						showLocationSettingsDialog();
					}
				}
			}

		});

		final Bundle extra = getIntent().getExtras();

		//Action Bar: Store Name
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(extra.getString("name"));

		//*****Phone Number
		phoneNumberText = (TextView)headerView.findViewById(R.id.phone_number);
		final String localNumber = extra.getString("localNumber");
		phoneNumberText.setText(localNumber);

		// phoneNumber starts with the dashed local number and has its dashes stripped further
		// below. The call button keeps its own dashed copy in localNumber.
		phoneNumber = localNumber;

		addressText = (TextView) headerView.findViewById(R.id.address_content);
		addressText.setText(extra.getString("address"));
		callButton = (ImageView) headerView.findViewById(R.id.call_btn);
		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//logic for call start
			    CallUtils.placeFreeCall(context, localNumber, extra.getString("name"), "default");
				stopped = true;
			}
		});

		//Phrase and Phrase Divider line
		phraseLayout = (RelativeLayout)headerView.findViewById(R.id.phrase_layout);
		phraseDivLine = headerView.findViewById(R.id.div_line4);
		phraseText = (TextView)headerView.findViewById(R.id.phrase_content);

		// The phrase row and its divider appear only when the intent carries "HC_title"; otherwise
		// both are GONE and take no space.
		if (extra.containsKey("HC_title")==true) {
			phraseText.setText(extra.getString("HC_title"));
			phraseLayout.setVisibility(View.VISIBLE);
			phraseDivLine.setVisibility(View.VISIBLE);
		}
		else {
			phraseLayout.setVisibility(View.GONE);
			phraseDivLine.setVisibility(View.GONE);
		}

		//WriteReview Button
		writeReviewButtonLayout = (RelativeLayout)headerView.findViewById(R.id.btn_write_review);
		// phoneNumber is read when the button is tapped, so the next screen gets the dash-free
		// form. "go2ReviewList" passes whether the floating view is running.
		writeReviewButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(MapActivity.this, WriteReviewActivity.class);
				intent.putExtra("localNumber", phoneNumber);
				intent.putExtra("fromFloating", false);
				intent.putExtra("go2ReviewList", FloatingViewNew.isRunning());
				startActivity(intent);
			}
		});


		// Dashes are removed before any request uses phoneNumber as "phone" or "phone_local", e.g.
		// "12-345-678" becomes "12345678".
		phoneNumber = phoneNumber.replaceAll("-", "");

		//Change order
		changeOrderLayout = (RelativeLayout)headerView.findViewById(R.id.change_order_layout);
		changeOrderLayout.setVisibility(View.GONE);
		changeOrderButton = (RelativeLayout)headerView.findViewById(R.id.change_order);
		// Opens the sort menu; choosing an order hides it again.
		changeOrderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changeOrderLayout.setVisibility(View.VISIBLE);
			}
		});
		orderText = (TextView)headerView.findViewById(R.id.txt_order);
		orderNewestText = (TextView)headerView.findViewById(R.id.txt_newest);
		orderRatingText = (TextView)headerView.findViewById(R.id.txt_rating);

		orderNewestText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changeOrderLayout.setVisibility(View.GONE);
				orderText.setText(context.getResources().getString(R.string.map_activity_review_newest));
			}
		});
		orderRatingText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changeOrderLayout.setVisibility(View.GONE);
				orderText.setText(context.getResources().getString(R.string.map_activity_review_rating));
			}
		});

		//*****STAR OFF **** 1~5
		starReview1Off = (ImageView)headerView.findViewById(R.id.star_review1_off);
		starReview1On = (ImageView)headerView.findViewById(R.id.star_review1_on);
		starReview1Half = (ImageView)headerView.findViewById(R.id.star_review1_half);

		starReview2Off = (ImageView)headerView.findViewById(R.id.star_review2_off);
		starReview2On = (ImageView)headerView.findViewById(R.id.star_review2_on);
		starReview2Half = (ImageView)headerView.findViewById(R.id.star_review2_half);

		starReview3Off = (ImageView)headerView.findViewById(R.id.star_review3_off);
		starReview3On = (ImageView)headerView.findViewById(R.id.star_review3_on);
		starReview3Half = (ImageView)headerView.findViewById(R.id.star_review3_half);

		starReview4Off = (ImageView)headerView.findViewById(R.id.star_review4_off);
		starReview4On = (ImageView)headerView.findViewById(R.id.star_review4_on);
		starReview4Half = (ImageView)headerView.findViewById(R.id.star_review4_half);

		starReview5Off = (ImageView)headerView.findViewById(R.id.star_review5_off);
		starReview5On = (ImageView)headerView.findViewById(R.id.star_review5_on);
		starReview5Half = (ImageView)headerView.findViewById(R.id.star_review5_half);

		//Call count and Score and Person count
		callCountText = (TextView)headerView.findViewById(R.id.number_of_call_txt);
		scoreText = (TextView)headerView.findViewById(R.id.score);
		personCountText = (TextView)headerView.findViewById(R.id.person_count);

		//sort button
		sortNewestButton = (TextView)headerView.findViewById(R.id.txt_newest);
		sortNewestButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Date order; the reload starts again from page 0.
				sortType = "d"; //sort by date
				loadReviews(true);
				changeOrderLayout.setVisibility(View.INVISIBLE);
				orderText.setText(context.getResources().getString(R.string.map_activity_review_newest));
			}
		});
		sortRatingButton = (TextView)headerView.findViewById(R.id.txt_rating);
		sortRatingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Rating order; the reload starts again from page 0.
				sortType = "rd"; //sort by rating
				loadReviews(true);
				changeOrderLayout.setVisibility(View.INVISIBLE);
				orderText.setText(context.getResources().getString(R.string.map_activity_review_rating));
			}
		});

		//init with header
		allReviews.add(headerItem);
		reviewAdapter.notifyDataSetChanged();

		//scroll listener
		reviewListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 5) {
					fadeView(mapLayout, false);
					fadeView(mapDivLine, false);
				} else if (visibleItemCount <= 5) {
					fadeView(mapLayout, true);
					fadeView(mapDivLine, true);
				}
			}
		});
	}

	//Animation Helper
	private void fadeView(View v, boolean show) {
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(1000);
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(700);
		if (show == true) {
			v.startAnimation(fadeIn);
			v.setVisibility(View.VISIBLE);
		} else {
			v.startAnimation(fadeOut);
			v.setVisibility(View.INVISIBLE);
		}
		;
	}


	@Override
	protected void onResume() {
		// Retries getMap when the map was still null, resets and requests the header numbers, and
		// reloads reviews from page 0. stopped must be false before the new poll thread starts, or
		// its loop would exit at once.
		super.onResume();

		initMap();

		// init score, call count; request to server
		loadStoreInfo();
		//init and re-find reviews
		loadReviews(true);

		//thread to refresh map
		stopped = false;
		pollThread = new Thread(pollRunnable);
		pollThread.start();
		//broadcast Filter
		//ListView.ReviewListAddPage
		final IntentFilter filter = new IntentFilter();
		filter.addAction("ReviewListAddPage");
		reviewReceiver = new BroadcastReceiver(){
			// A "ReviewListAddPage" broadcast, compared without regard to case, appends the next
			// page and keeps the rows already loaded.
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase("ReviewListAddPage")) {
					//add items, do not clear the old ones
					loadReviews(false);
				}
			}
		};
		// Registered on the application context; onPause unregisters this same receiver, so each
		// onResume has exactly one registration.
		bridgeApp.registerReceiver(reviewReceiver, filter);

	}

	/**
	 * Fetches the map only once. getMap may return null, leaving googleMap null, so this runs from
	 * both onCreate and onResume to try again.
	 */
	private void initMap() {
		if (googleMap == null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (googleMap != null) {
				setupMap();
			}
		}
	}

	/**
	 * Turns off the built-in location layer in favour of the app's own marker. The camera move
	 * waits for a global layout because newLatLngBounds with padding needs the map view's measured
	 * size.
	 */
	private void setupMap() {
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.setMyLocationEnabled(false);
		addMyLocationMarker();

		final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
		if (mapView.getViewTreeObserver().isAlive()) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi") // We will only call this method on
						// API 16+
						@Override
						public void onGlobalLayout() {

							Location location = LocationHelper2.getInstance(context).getLastLocation();

							LatLng myLatLng;
							// case 1: init, never moved when no lastLocation
							// case 2: use last location
							if (location == null) {
								// Fixed fallback coordinates are used when no fix has been
								// received yet.
								myLatLng = new LatLng(37.5658333333, 126.9788888889);
							} else {
								myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
							}
							// Bounds around a single point with 50 px padding centre the camera
							// there, and the following zoomTo then animates to level 16.
							LatLngBounds bounds = new LatLngBounds.Builder().include(myLatLng)
									.build();

							// listener should work only once

							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}

							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
							googleMap.animateCamera(CameraUpdateFactory.zoomTo(16));

						}
					});
		}
	}

	/**
	 * Adds a marker at the last fix and stores it in myLocationMarker. Without a fix nothing is
	 * added and the field keeps its old value. googleMap must be non-null.
	 */
	private void addMyLocationMarker(){
		Location location = LocationHelper2.getInstance(context).getLastLocation();
		LatLng latLng;
		if(location != null){
			latLng = new LatLng(location.getLatitude(), location.getLongitude());
			myLocationMarker = googleMap.addMarker(new MarkerOptions()
			.position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_loc)));
		}
	}

	private boolean isMapReady() {
		return googleMap != null;
	}

	/**
	 * Has the signature of a layout onClick handler and removes every marker, including the
	 * location marker, when a map exists.
	 */
	public void onClearMap(View view) {

		if (!isMapReady()) {
			return;
		}

		googleMap.clear();
	}

	@Override
	public void onPause() {
		super.onPause();

		//broadcast to stop the update
		Intent intent = new Intent("StopCoarseLoc");
		// Sent through the application so any receiver of "StopCoarseLoc" can stop coarse location
		// updates.
		bridgeApp.sendBroadcast(intent);
		// Ends the polling loop after its current sleep, and the unregister call below pairs with
		// the register in onResume.
		stopped = true;
		bridgeApp.unregisterReceiver(reviewReceiver);
	}

	//method for show location error
	public void showLocationSettingsDialog(){
		// Builds the dialog from its own TextViews so that padding, text size and gravity can be
		// set. The title and message are fixed strings.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TextView ltitle = new TextView(context);
		ltitle.setText("위치 서비스 설정");
		ltitle.setPadding(dpToPx(25), dpToPx(15), dpToPx(25), dpToPx(15));
		ltitle.setGravity(Gravity.LEFT);
		ltitle.setTextSize(21);
		builder.setCustomTitle(ltitle);
		TextView lmessage = new TextView(context);
		lmessage.setText("위치 서비스를 설정하여 정확한 검색서비스를 이용하세요.");
		lmessage.setPadding(dpToPx(25), dpToPx(17), dpToPx(25), dpToPx(17));
		lmessage.setGravity(Gravity.LEFT);
		lmessage.setTextSize(16);
		lmessage.setTextColor(Color.parseColor("#000000"));
		builder.setView(lmessage);
		// The positive button carries the cancel label and does nothing; the negative button
		// carries the confirm label and opens the location settings.
		builder.setPositiveButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		builder.setNegativeButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an
				// activity, starts the settings screen.
				Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bridgeApp.startActivity(settingsIntent);
			}
		});
		AlertDialog alert = builder.show();
		alert.setCanceledOnTouchOutside(true);

		// Buttons exist only after show, so the confirm button is styled after the dialog is
		// displayed.
		Button button = (Button) alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		button.setBackgroundColor(context.getResources().getColor(R.color.bridge_green));
		button.setTextColor(context.getResources().getColor(R.color.white));
	}

	private int dpToPx(float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Converts with densityDpi / 160 and truncates, e.g. 25 dp at 480 dpi gives 75 px and 15
		// dp at 240 dpi gives 22.5, which becomes 22 px.
		int px = (int) (displayMetrics.densityDpi / 160f * dp);
		return px;
	}

	//Return Key Override
	@Override
	public void onBackPressed() {
		// The default back handling runs first; then, if the floating view is running, it is shown
		// and finish is called.
		super.onBackPressed();
		if (FloatingViewNew.isRunning()) {
			FloatingViewNew.getInstance().showView();
			finish();
		}
	};

	//Star Rating
	private void updateStarRating(float num) {
		if (num < 0.25) {
			starReview1Off.setVisibility(View.VISIBLE);
			starReview1On.setVisibility(View.INVISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.VISIBLE);
			starReview2On.setVisibility(View.INVISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.VISIBLE);
			starReview3On.setVisibility(View.INVISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.VISIBLE);
			starReview4On.setVisibility(View.INVISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);
		} else if (num >= 0.25 && num < 0.75) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.INVISIBLE);
			starReview1Half.setVisibility(View.VISIBLE);

			starReview2Off.setVisibility(View.VISIBLE);
			starReview2On.setVisibility(View.INVISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.VISIBLE);
			starReview3On.setVisibility(View.INVISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.VISIBLE);
			starReview4On.setVisibility(View.INVISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);
		} else if (num >= 0.75 && num < 1.25) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.VISIBLE);
			starReview2On.setVisibility(View.INVISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.VISIBLE);
			starReview3On.setVisibility(View.INVISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.VISIBLE);
			starReview4On.setVisibility(View.INVISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);
		} else if (num >= 1.25 && num < 1.75) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.INVISIBLE);
			starReview2On.setVisibility(View.INVISIBLE);
			starReview2Half.setVisibility(View.VISIBLE);

			starReview3Off.setVisibility(View.VISIBLE);
			starReview3On.setVisibility(View.INVISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.VISIBLE);
			starReview4On.setVisibility(View.INVISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);
		} else if (num >= 1.75 && num < 2.25) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.INVISIBLE);
			starReview2On.setVisibility(View.VISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.VISIBLE);
			starReview3On.setVisibility(View.INVISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.VISIBLE);
			starReview4On.setVisibility(View.INVISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);

		} else if (num >= 2.25 && num < 2.75) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.INVISIBLE);
			starReview2On.setVisibility(View.VISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.INVISIBLE);
			starReview3On.setVisibility(View.INVISIBLE);
			starReview3Half.setVisibility(View.VISIBLE);

			starReview4Off.setVisibility(View.VISIBLE);
			starReview4On.setVisibility(View.INVISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);

		} else if (num >= 2.75 && num < 3.25) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.INVISIBLE);
			starReview2On.setVisibility(View.VISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.INVISIBLE);
			starReview3On.setVisibility(View.VISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.VISIBLE);
			starReview4On.setVisibility(View.INVISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);

		} else if (num >= 3.25 && num < 3.75) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.INVISIBLE);
			starReview2On.setVisibility(View.VISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.INVISIBLE);
			starReview3On.setVisibility(View.VISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.INVISIBLE);
			starReview4On.setVisibility(View.INVISIBLE);
			starReview4Half.setVisibility(View.VISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);

		} else if (num >= 3.75 && num < 4.25) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.INVISIBLE);
			starReview2On.setVisibility(View.VISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.INVISIBLE);
			starReview3On.setVisibility(View.VISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.INVISIBLE);
			starReview4On.setVisibility(View.VISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.VISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);

		} else if (num >= 4.25 && num < 4.75) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.INVISIBLE);
			starReview2On.setVisibility(View.VISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.INVISIBLE);
			starReview3On.setVisibility(View.VISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.INVISIBLE);
			starReview4On.setVisibility(View.VISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.INVISIBLE);
			starReview5On.setVisibility(View.INVISIBLE);
			starReview5Half.setVisibility(View.VISIBLE);
		} else if (num >= 0.75) {
			starReview1Off.setVisibility(View.INVISIBLE);
			starReview1On.setVisibility(View.VISIBLE);
			starReview1Half.setVisibility(View.INVISIBLE);

			starReview2Off.setVisibility(View.INVISIBLE);
			starReview2On.setVisibility(View.VISIBLE);
			starReview2Half.setVisibility(View.INVISIBLE);

			starReview3Off.setVisibility(View.INVISIBLE);
			starReview3On.setVisibility(View.VISIBLE);
			starReview3Half.setVisibility(View.INVISIBLE);

			starReview4Off.setVisibility(View.INVISIBLE);
			starReview4On.setVisibility(View.VISIBLE);
			starReview4Half.setVisibility(View.INVISIBLE);

			starReview5Off.setVisibility(View.INVISIBLE);
			starReview5On.setVisibility(View.VISIBLE);
			starReview5Half.setVisibility(View.INVISIBLE);
		}
	}


	//MAIN LOAD Function
	//Header 1: Call count and Rating, person count
	private void loadStoreInfo() {
		// The header is reset to zeros first, so values from an earlier visit are not shown while
		// the request is pending.
		callCountText.setText("0");
		updateStarRating(0);

		personCountText.setText("0");
		scoreText.setText("0");

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("phone", phoneNumber);

		ApiClient.postParamsRetry(bridgeApp.getApplicationContext().getString(R.string.get_store_info),
				postParams, new Response.Listener<String>() {
			@Override
			public void onResponse(String jsonStr) {
				JSONObject json;
				try {
					json = new JSONObject(jsonStr);
					json = json.getJSONObject("row");

					// Each key is tested as a substring of the raw response, then read from its
					// "row" object. A call count such as "12.0" is cut at the first '.' to "12";
					// with no '.', or a '.' at the start, the text is shown unchanged.
					if(jsonStr.contains("call_count")){
						String numberStr;
						int cutIndex = json.getString("call_count").indexOf(".");
						if(cutIndex > 0){
							numberStr = json.getString("call_count").substring(0,cutIndex);
							callCountText.setText(numberStr);
						}else{
							callCountText.setText(json.getString("call_count"));
						}
					}

					if(jsonStr.contains("avg_rate")) {
						Float rate =Float.valueOf(json.getString("avg_rate"));
						// One decimal in the default locale, e.g. 3.46 shows as "3.5"; the same
						// value drives the stars.
						scoreText.setText(String.format("%.1f", rate));
						updateStarRating(rate);
					}

					if(jsonStr.contains("rvw_cnt")){
						personCountText.setText(json.getString("rvw_cnt"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//Review Load
	private void loadReviews(boolean clear) {

		// A clearing reload restarts at page 0 with an empty allReviews; an appending load keeps
		// the rows and requests pageIndex.
		if (clear) {
			//refresh from first page
			allReviews.clear();
			pageIndex = 0;
		}

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("phone_local", phoneNumber);

		postParams.put("page", String.valueOf(pageIndex));

		if (sortType == null) {
			// Date order is the default until a sort button is chosen.
			sortType = "d"; //sort by date
		}
		postParams.put("type", sortType);

		ApiClient.postParamsRetry(bridgeApp.getApplicationContext().getString(R.string.get_reviews),
				postParams, new Response.Listener<String>() {
			@Override
			public void onResponse(String jsonStr) {
				JSONObject jsonObject;
				// Stays true when "rows" is empty or unreadable, so a failed parse counts as no
				// new rows.
				boolean noMoreItems = true;
				try {
					jsonObject = new JSONObject(jsonStr);
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						String phoneUser = object.getString("phone_user");
						String name = object.getString("name");
						String rate = object.getString("rate");
						String reg_date = object.getString("reg_date");
						String content = object.getString("content");

						Review review = new Review(phoneUser, name, rate, reg_date, content, false, false);
						allReviews.add(review);
						noMoreItems = false;
					}

				} catch (JSONException e1) {
				}

				// Page 0 with no rows shows one placeholder review whose sixth constructor flag is
				// true. When the total equals a full set of pages, e.g. page size 10 with
				// pageIndex 1 and 20 rows, the page was full, so headerItem is appended for
				// loading more; 15 rows would add no loader row.
				if (noMoreItems == true && pageIndex == 0) {
					//No initial items
					shownReviews.clear();
					Review noReviewHeader = new Review(null, null, null, null, null, true, false);
					shownReviews.add(noReviewHeader);

				} else if (reviewRowCount * (pageIndex+1) == allReviews.size()) {

					shownReviews.clear();
					shownReviews.addAll(allReviews);
					// add HeaderItem for loading next page
					shownReviews.add(headerItem);
				} else {
					shownReviews.clear();
					shownReviews.addAll(allReviews);
				}


				//while loading, it turns to a new page
				pageIndex +=1;
				reviewAdapter.notifyDataSetChanged();
			}
		});


		//User Review load for WriteReviewActivity
		postParams.put("phone_user", StringUtils.nullToEmpty(TelephonyAudioHelper.telephonyManager.getLine1Number()).replace("+", ""));

		//Clear user's reviews
		WriteReviewActivity.savedRate = null;

		ApiClient.postParamsRetry(bridgeApp.getApplicationContext().getString(R.string.get_written_review),
				postParams, new Response.Listener<String>(){
			@Override
			public void onResponse(String jsonStr) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonStr);
					WriteReviewActivity.reviewContent = jsonObject.getJSONObject("row").getString("content");
					WriteReviewActivity.savedRate = jsonObject.getJSONObject("row").getString("rate");
				} catch (JSONException e) {
				}
				// Posted whether or not parsing succeeded, so the write-review screen is told each
				// time this lookup returns.
				WriteReviewActivity.handler.obtainMessage(1).sendToTarget();
			}
		});
	}

	/**
	 * Asks with no parameters for the review page size. It sets reviewRowCount from
	 * "review_row_cnt" in the "row" object; on a JSON error the value stays 0.
	 */
	private void loadReviewRowCount() {
		HashMap<String, String> postParams = new HashMap<String, String>();
		ApiClient.postParamsRetry(bridgeApp.getApplicationContext().getString(R.string.get_review_row_number),
				postParams, new Response.Listener<String>() {
			@Override
			public void onResponse(String jsonStr) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonStr);
					JSONObject jsonObject2 = jsonObject.getJSONObject("row");
					reviewRowCount = Integer.valueOf(jsonObject2.getString("review_row_cnt"));
				} catch (JSONException ignore) {
				}
			}
		});
	}
}
