/*
 * Shows another user's profile: name, location with flag, job and school, about text, star rating,
 * a square image pager with up to five dots, and optional like tags. Without a "client_id" extra,
 * recent_pos picks the data source: a recent-chat entry, the live random-chat partner, or the
 * pcall state. Those fields are read synchronously before the views are built. With a client_id,
 * the profile is fetched through ChatApi, and the callback stores the image paths in two
 * databases, posts them as a TextBlock, and only then builds the views. initViews reads every
 * profile field, so it must run after they are filled. A static instance is kept while the
 * activity lives, and FLAG_SECURE is on only between onResume and onPause.
 */
package co.zalravel.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.MarkerNu;
import co.zalravel.bus.event.TextBlock;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.CallRecord3;
import co.zalravel.data.model.ChatRecent;
import co.zalravel.data.model.ChatUserProfile;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.pcall.PcallState;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StarRatingImages;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.BaseActionBarActivity;
import co.zalravel.ui.component.BlurNetworkImageView;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.Locale;

public class ChatProfileDetailActivity extends BaseActionBarActivity {

  private ImageView closeButton;
  private LinearLayout countryLayout;
  private RelativeLayout likeList;
  private TextView likesText;
  private TextView mannerTitle;
  private String clientId;
  private String city;
  private String countryName;
  private String country;
  private String aboutMe;
  private String job;
  private String school;
  private String userName;
  private String recentType;
  private float rating;
  /**
   * A value of -1 hides the chronometer. Any value of 0 or more starts it counting from that base;
   * the value comes from the "time_base" extra (0 when absent) unless loadProfile replaces it.
   */
  private long timeBase;
  private int screenWidth;
  /**
   * The default of -1 is also what both the no-argument and the client-id intent builders put into
   * the intent.
   */
  private int recentPos = -1;
  /**
   * Index of the currently highlighted dot, so that the page listener can dim it when another page
   * is selected.
   */
  private int currentPage;
  /**
   * Running width of the current row of like tags, counting a 15px gap per tag; it is reset to 0
   * whenever a tag wraps to a new row.
   */
  private int lineWidth;
  /**
   * View id of the tag that the current row sits under. It stays 0 while tags are still on the
   * first row, so later tags on a wrapped row can also be placed below it.
   */
  private int lastLikeId;
  private View dot1;
  private View dot2;
  private View dot3;
  private View dot4;
  private View dot5;
  /**
   * Relative image paths that are appended to BaseApi2.getImageBaseUrl(). Their count sets both
   * the pager size and the number of visible dots.
   */
  private String[] images;
  /**
   * Decides whether page 0 shows the sharp image or the blurred one with a notice. Pages 1 to 4
   * read the has_image1 to has_image4 preferences instead.
   */
  private boolean hasImage0;
  /**
   * True shows the manner title and the country row. The English intermediate and advanced modes
   * set it to false.
   */
  private boolean showManner = true;
  /**
   * Mirrors whether FLAG_SECURE is currently set, so setSecure only touches the window when the
   * state actually changes.
   */
  private boolean secure = false;
  private com.google.gson.JsonArray likes;

  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null while no profile screen
   * exists.
   */
  private static ChatProfileDetailActivity instance = null;

  public static ChatProfileDetailActivity getInstance() {
    return instance;
  }

  public static Intent createIntent(Context context) {
    // A recent_pos of -1 selects the live random-chat partner.
    return createIntent(context, -1);
  }

  public static Intent createIntent(Context context, String clientId, String name, String recentType) {
    // recent_pos is still -1 here, but a non-empty client_id makes loadProfile ignore it and fetch
    // the profile instead.
    final Intent intent = createIntent(context, -1);
    intent.putExtra("client_id", clientId);
    intent.putExtra("name", name);
    intent.putExtra("recent_type", recentType);
    return intent;
  }

  public static Intent createIntent(Context context, int recentPos) {
    final Intent intent = new Intent(context, ChatProfileDetailActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("recent_pos", recentPos);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Passing zero resources turns off the opening transition animation.
    overridePendingTransition(0, 0);

    Intent intent = getIntent();

    if (intent != null) {
      recentPos = intent.getIntExtra("recent_pos", -1);
      clientId = intent.getStringExtra("client_id");
      userName = intent.getStringExtra("name");
      recentType = intent.getStringExtra("recent_type");
      timeBase = intent.getLongExtra("time_base", 0);
    }

    // Published before loadProfile, so other code can reach this screen even while a network fetch
    // is still pending.
    instance = this;
    BusHelper.register(this);

    loadProfile();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    instance = null;
    BusHelper.unregister(this);
    BridgeApplication.getInstance().onProfileDetailClosed();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void loadProfile() {
    // An empty client_id means the data is already on the device. The network path below also
    // hides the back button and relies on the close button instead.
    if (StringUtils.isEmptyOrNull(clientId)) {
      // recentPos: >= 0 recent list entry, -1 current random chat partner, -2 current pcall
      if (recentPos > -1) {
        // When getItem returns null, no field is filled, but the views are still built with
        // whatever the intent supplied.
        ChatRecent.RecentItem recentItem = ChatRecentList.getInstance().getItem(recentPos);

        if (recentItem != null) {
          userName = recentItem.name;
          country = recentItem.country;
          // Turns a region code into a localized name, for example "FR" becomes "France" under an
          // English default locale.
          countryName = new Locale("", country).getDisplayCountry();

          ChatRecent.City recentCity = recentItem.city;

          if (recentCity != null) {
            String lang = LocationTracker.getInstance().getLanguage();

            // The city is kept only when its language matches the tracked language. For example,
            // with a tracked language of "en" and a city language of "ko", city stays unset and
            // becomes "" on the next line.
            if ((!StringUtils.isEmptyOrNull(recentCity.city))
                &&
                lang != null
                &&
                (lang.equals(recentCity.lang))) {
              city = recentCity.city;
            }
          }

          city = StringUtils.nullToEmpty(city);

          job = recentItem.job;
          school = recentItem.school;
          aboutMe = recentItem.aboutme;
          rating = recentItem.rating;
          images = new String[recentItem.images.size()];

          for (int i = 0; i < recentItem.images.size(); i++) {
            images[i] = recentItem.images.get(i).getAsString();
          }

          // Recent entries show no chronometer and no like tags.
          timeBase = -1;
          likes = null;
          hasImage0 = SpUtils.getBooleanOrDefault("has_image0", false);
          showManner = RandomChatManager.getInstance().isRandomMode();
        }
      } else if (recentPos == -1) {
        ChatCallScreen chatCallScreen = ChatCallScreen.getInstance();
        userName = chatCallScreen.getPartnerName();
        // The live partner's call start time drives the chronometer, so it keeps counting while
        // the profile is open.
        city = chatCallScreen.getPartnerId();
        timeBase = chatCallScreen.getCallStartTime();

        RandomChatManager randomChatManager = RandomChatManager.getInstance();

        country = randomChatManager.getOtherCountry();
        countryName = new Locale("", country).getDisplayCountry();

        job = randomChatManager.getJob();
        school = randomChatManager.getSchool();
        aboutMe = randomChatManager.getAboutMe();
        rating = randomChatManager.getRating();

        images = new String[randomChatManager.getImages().size()];

        for (int i = 0; i < randomChatManager.getImages().size(); i++) {
          images[i] = randomChatManager.getImages().get(i).getAsString();
        }

        likes = randomChatManager.getFbLikes();
        // Page 0 shows sharp only when the chatting flag is off.
        hasImage0 = (randomChatManager.isChattingFlag()) ? false : true;
        showManner = randomChatManager.isRandomMode();
      } else if (recentPos == -2) {
        // The pcall fields are placed into the profile slots: title as name, status as country
        // code, type and owner as job and school, region as about text, volume as rating, and
        // channels as image paths.
        PcallState pcallState = PcallState.getInstance();
        userName = pcallState.getCallTitle();
        city = null;
        country = pcallState.getCallStatus();

        if (country != null) {
          countryName = new Locale("", country).getDisplayCountry();
        }

        job = pcallState.getCallType();
        school = pcallState.getCallOwner();
        aboutMe = pcallState.getCallRegion();
        rating = pcallState.getVolume();
        images = pcallState.getChannels();
        likes = null;
        // Page 0 shows sharp unless mute mode is on.
        hasImage0 = pcallState.isMuteMode() ? false : true;
        showManner = true;
      }

      setActionBarTitle(userName);
      initViews();
    } else {
      setBackButtonEnabled(false);
      String requestURL;

      // recentType selects the profile endpoint. "EI" and "EA" hide the manner title and the
      // country row; any other value, including null, uses an empty URL and shows them.
      if ("EI".equals(recentType)) {
        requestURL = RandomChatManager.chatModeEnIntermediate;
        showManner = false;
      } else {
        if ("EA".equals(recentType)) {
          requestURL = RandomChatManager.chatModeEnAdvanced;
          showManner = false;
        } else {
          requestURL = "";
          showManner = true;
        }
      }

      // Asynchronous call, so the layout stays unset until onResponse or onError runs. Either way
      // the screen ends up either populated or finished.
      ChatApi.getInstance().getOtherUserProfile(clientId, requestURL, new BaseApi2.ErrorListener<ChatUserProfile>() {
        @Override
        public void onResponse(ChatUserProfile chatUserProfile) {
          // A response without a row closes the screen instead of showing an empty profile.
          if (chatUserProfile.row != null) {
            country = chatUserProfile.row.country;

            if (country != null) {
              countryName = new Locale("", country).getDisplayCountry();
            }

            if (chatUserProfile.row.city != null) {

              String lang = LocationTracker.getInstance().getLanguage();

              if ((!StringUtils.isEmptyOrNull(chatUserProfile.row.city.city))
                  &&
                  lang != null
                  &&
                  (lang.equals(chatUserProfile.row.city.lang))) {
                city = chatUserProfile.row.city.city;
              }
            }

            city = StringUtils.nullToEmpty(city);

            job = chatUserProfile.row.job;
            school = chatUserProfile.row.school;
            aboutMe = chatUserProfile.row.aboutme;
            rating = chatUserProfile.row.rating;

            images = new String[chatUserProfile.row.images.size()];

            for (int i = 0; i < chatUserProfile.row.images.size(); i++) {
              images[i] = chatUserProfile.row.images.get(i).getAsString();
            }

            timeBase = -1;
            likes = null;
            hasImage0 = SpUtils.getBooleanOrDefault("has_image0", false);

            // Only image and imageIcon are set on this record, each taken from the first entry of
            // its list, so both stay unset when the list is empty.
            CallRecord3 callRecord = new CallRecord3();

            if (chatUserProfile.row.images != null && chatUserProfile.row.images.size() > 0) {
              callRecord.image = chatUserProfile.row.images.get(0).getAsString();
            }

            if (chatUserProfile.row.images_icon != null && chatUserProfile.row.images_icon.size() > 0) {
              callRecord.imageIcon = chatUserProfile.row.images_icon.get(0).getAsString();
            }

            // Both stores are updated with the fresh pictures, so lists built from either one can
            // show them.
            BridgeDatabase.getInstance(ChatProfileDetailActivity.this).updateImages(clientId,
                callRecord.name, callRecord.image, callRecord.imageIcon);
            RecentCallDatabase.getInstance(ChatProfileDetailActivity.this).updateImages(clientId, callRecord);

            // Carries the client id, main image and icon to bus subscribers. It is posted on the
            // main thread so that subscribers can touch views.
            TextBlock textBlock = new TextBlock();
            textBlock.headline = clientId;
            textBlock.subheadline = callRecord.image;
            textBlock.caption = callRecord.imageIcon;

            BusHelper.postOnMainThread(textBlock);

            initViews();
          } else {
            finish();
          }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onError(int errorCode, String errorMsg) {
          // Any API error closes the screen.
          finish();
        }
      });
    }
  }

  private void initViews() {
    // Setting the content view here is what allows the data to be loaded before any layout exists.
    setContentView(R.layout.activity_chats_profile_detail);


    TextView profileName = (TextView) findViewById(R.id.profile_name);
    TextView countryTextView = (TextView) findViewById(R.id.country);
    TextView jobTextView = (TextView) findViewById(R.id.job_and_school);
    TextView aboutMeTextView = (TextView) findViewById(R.id.about_me);
    mannerTitle = (TextView) findViewById(R.id.manner_title);
    likesText = (TextView) findViewById(R.id.likes);
    Chronometer chronometer = (Chronometer) findViewById(R.id.chronometer);
    ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
    LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
    RelativeLayout noProfileLayout = (RelativeLayout) findViewById(R.id.no_profile_layout);
    RelativeLayout layout = (RelativeLayout) findViewById(R.id.chat_detail_parent_layout);
    likeList = (RelativeLayout) findViewById(R.id.like_list);
    countryLayout = (LinearLayout) findViewById(R.id.country_layout);
    ImageView countryImage = (ImageView) findViewById(R.id.national_flags);
    View baseLine1 = findViewById(R.id.base_line1);

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // Kept in pixels for addLikeView's row-wrapping limit.
    screenWidth = displayMetrics.widthPixels;

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();

    // When the pager has no layout params, new ones are built. In both branches the pager height
    // equals the screen width, which makes it square.
    if (params == null) {
      int screenWidth = AppUtils.getScreenWidth();

      params = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, screenWidth);
      params.topMargin = getResources().getDimensionPixelSize(R.dimen.dp46);
    } else {
      params.height = AppUtils.getScreenWidth();
    }

    // On-device sources get a black bar with no top margin and show like tags only when at least
    // one exists. Fetched profiles always hide the likes section.
    if (StringUtils.isEmptyOrNull(clientId)) {
      params.topMargin = 0;
      setActionBarBackground(R.color.black);
      profileName.setTextColor(getResources().getColor(R.color.white));
      chronometer.setTextColor(getResources().getColor(R.color.white));

      if (likes != null && likes.size() > 0) {
        likesText.setVisibility(View.VISIBLE);
        baseLine1.setVisibility(View.VISIBLE);
        likeList.setVisibility(View.VISIBLE);
        addLikes(likes);
      }
    } else {
      profileName.setTextColor(getResources().getColor(R.color.white));
      setActionBarBackground(R.color.bridge_bar_free);
      setActionBarTitleColor(getResources().getColor(R.color.white));
      likesText.setVisibility(View.GONE);
      baseLine1.setVisibility(View.GONE);
      likeList.setVisibility(View.GONE);
    }

    viewPager.setLayoutParams(params);

    if (timeBase > -1) {
      chronometer.setVisibility(View.VISIBLE);
      chronometer.setBase(timeBase);
      chronometer.start();
    } else {
      chronometer.setVisibility(View.GONE);
    }

    profileName.setText(StringUtils.nullToEmpty(userName));
    aboutMeTextView.setText(StringUtils.nullToEmpty(aboutMe));
    countryTextView.setText(countryName);

    String jobAndSchool = StringUtils.nullToEmpty(job);

    // Joins the two values with a comma only when both are present. "Designer" and "Art School"
    // give "Designer, Art School"; a single value appears alone, and two empty values give "".
    if (!StringUtils.isEmptyOrNull(job) && !StringUtils.isEmptyOrNull(school)) {
      jobAndSchool += ", ";
    }

    jobAndSchool += StringUtils.nullToEmpty(school);
    jobTextView.setText(jobAndSchool);

    if (country != null) {
      // The flag image path is built from the API base URL and the region code. ic_recent_gps is
      // passed as both fallback drawables.
      String countryImageUrl = ChatApi.getInstance().getBaseUrl() + "/static/flag/" + country + ".png";
      ApiClient.loadImageView(countryImageUrl, countryImage, 3, R.drawable.ic_recent_gps, R.drawable.ic_recent_gps);
    }

    if (images != null && images.length > 0) {
      // A fresh pager always starts on page 0, which matches currentPage.
      currentPage = 0;
      viewPager.setAdapter(new ImagePagerAdapter(this));
      viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          if (position == 0) {
            dot1.setBackgroundResource(R.drawable.bg_dot_p);
          } else if (position == 1) {
            dot2.setBackgroundResource(R.drawable.bg_dot_p);
          } else if (position == 2) {
            dot3.setBackgroundResource(R.drawable.bg_dot_p);
          } else if (position == 3) {
            dot4.setBackgroundResource(R.drawable.bg_dot_p);
          } else if (position == 4) {
            dot5.setBackgroundResource(R.drawable.bg_dot_p);
          }

          if (currentPage == 0) {
            dot1.setBackgroundResource(R.drawable.bg_dot_n);
          } else if (currentPage == 1) {
            dot2.setBackgroundResource(R.drawable.bg_dot_n);
          } else if (currentPage == 2) {
            dot3.setBackgroundResource(R.drawable.bg_dot_n);
          } else if (currentPage == 3) {
            dot4.setBackgroundResource(R.drawable.bg_dot_n);
          } else if (currentPage == 4) {
            dot5.setBackgroundResource(R.drawable.bg_dot_n);
          }

          currentPage = position;
        }
      });

      // Looked up right after the listener is attached and before any page change can fire, so the
      // listener never sees them unset.
      dot1 = findViewById(R.id.dot1);
      dot2 = findViewById(R.id.dot2);
      dot3 = findViewById(R.id.dot3);
      dot4 = findViewById(R.id.dot4);
      dot5 = findViewById(R.id.dot5);

      int dotCount = images.length;

      // One image hides the whole dot row, two to four images hide the extra dots, and five or
      // more leave all five visible.
      if (dotCount == 0 || dotCount == 1) {
        dotLayout.setVisibility(View.GONE);
      } else if (dotCount == 2) {
        dot3.setVisibility(View.GONE);
        dot4.setVisibility(View.GONE);
        dot5.setVisibility(View.GONE);

      } else if (dotCount == 3) {
        dot4.setVisibility(View.GONE);
        dot5.setVisibility(View.GONE);
      } else if (dotCount == 4) {
        dot5.setVisibility(View.GONE);
      }
    } else {
      // With no images, a placeholder replaces the pager and the dots.
      noProfileLayout.setVisibility(View.VISIBLE);
      viewPager.setVisibility(View.GONE);
      dotLayout.setVisibility(View.GONE);
    }

    ImageView[] ratingStars = new ImageView[]{
        (ImageView) findViewById(R.id.star1),
        (ImageView) findViewById(R.id.star2),
        (ImageView) findViewById(R.id.star3),
        (ImageView) findViewById(R.id.star4),
        (ImageView) findViewById(R.id.star5)
    };

    // Fills the five stars from the rating with gray, half or yellow drawables.
    StarRatingImages.setRatingImages(rating, ratingStars,
        R.drawable.ic_rvwstar_gry_n,
        R.drawable.ic_rvwstar_hlf_n,
        R.drawable.ic_rvwstar_yllw_n);

    closeButton = (ImageView) findViewById(R.id.close_btn);

    findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // Only fetched profiles show the close button, because that path disabled the back button.
    if (!StringUtils.isEmptyOrNull(clientId)) {
      closeButton.setVisibility(View.VISIBLE);
    } else {
      closeButton.setVisibility(View.GONE);
    }

    // When the manner section is hidden, the title switches to the grade text unless tutoring is
    // enabled. In that case it keeps the layout's text. INVISIBLE keeps the country row's space in
    // the layout.
    if (!showManner) {
      if (!ChatUtils.isTutorEnabled()) {
        mannerTitle.setText(getString(R.string.fragment_chats_grade));
      }

      countryLayout.setVisibility(View.INVISIBLE);
    } else {
      mannerTitle.setText(getString(R.string.settings_profile_manner));
      countryLayout.setVisibility(View.VISIBLE);
    }

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @com.squareup.otto.Subscribe
  public void onChatProfileDetailCloseEvent(MarkerNu e) {
    finish();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Paired with setSecure(true) in onResume, so the window is secure only while the profile is
    // in the foreground.
    setSecure(false);
  }

  private void addLikes(com.google.gson.JsonArray likes) {
    for (int i = 0; i < likes.size(); i++) {
      String like = likes.get(i).getAsString();
      addLikeView(like, i);
    }
  }

  // Lays like tags out in rows, wrapping below when the current row is full
  private void addLikeView(String likeText, int likeId) {
    // Tag view ids are likeId + 1, so they start at 1. The tag at likeId therefore has the id of
    // the previous tag. The first tag gets no rules and sits at the top left.
    final TextView likeView = new TextView(this);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    likeView.setId(likeId + 1);
    likeView.setBackgroundResource(R.drawable.btn_like);
    likeView.setText(likeText);
    likeView.setTextColor(getResources().getColor(R.color.bridge_bar_free));
    likeView.setPadding(30, 10, 30, 10);
    likeView.setGravity(Gravity.CENTER_VERTICAL);
    // Measuring with unspecified specs gives the tag's natural width before it is attached.
    likeView.measure(0, 0);

    if (likeId > 0) {
      // The tag wraps once the row would exceed the screen width minus 90px. With a 1080px screen
      // the limit is 990; at a lineWidth of 900 a 120px tag gives 1020, so it moves below the
      // previous tag with an 11px top margin.
      if ((lineWidth + likeView.getMeasuredWidth()) > (screenWidth - 90)) {
        params.addRule(RelativeLayout.BELOW, likeId);
        lastLikeId = likeId;
        params.topMargin = 11;
        lineWidth = 0;
      } else {
        params.addRule(RelativeLayout.RIGHT_OF, likeId);

        // After any wrap, tags on the same row are also placed below the tag the row started
        // under, which keeps them on that row.
        if (lastLikeId != 0) {
          params.addRule(RelativeLayout.BELOW, lastLikeId);
          params.topMargin = 11;
        }

        params.leftMargin = 15;
      }
    }

    // Adds the tag width plus the 15px left margin of the next tag. After a wrap this counts from
    // 0 again.
    lineWidth += (likeView.getMeasuredWidth() + 15);
    likeList.addView(likeView, 0, params);
  }

  // Blocks screenshots of the profile while it is shown
  private void setSecure(boolean secure) {
    // The window flag is changed only on a real transition, as tracked by the secure field.
    if (secure && !this.secure) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
      this.secure = true;
    } else if (!secure && this.secure) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      this.secure = false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    setSecure(true);
  }

  /**
   * One page per entry in images, each holding a square sharp image and a blurred copy with a
   * not-allowed notice.
   */
  private class ImagePagerAdapter extends PagerAdapter {
    /**
     * These three view fields hold the most recently inflated page, so updateImageState must run
     * right after instantiateItem assigns them.
     */
    private RelativeLayout notAllowedLayout;
    private BlurNetworkImageView blurImage;
    private BridgeNetworkImageView bridgeImage;
    private LayoutInflater inflater;

    public ImagePagerAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the inflated layout itself, so an identity check is enough.
      return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Inflated without attaching so that it can be added to the container explicitly below.
      View imageLayout = inflater.inflate(R.layout.item_chats_profile_detail, container, false);

      bridgeImage = (BridgeNetworkImageView) imageLayout.findViewById(R.id.profile_img);
      blurImage = (BlurNetworkImageView) imageLayout.findViewById(R.id.blur_img);
      notAllowedLayout = (RelativeLayout) imageLayout.findViewById(R.id.not_allowed_image_layout);

      int screenWidth = AppUtils.getScreenWidth();
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth);
      // In RelativeLayout, -1 is the TRUE value for a verb rule, which centers the image.
      params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

      bridgeImage.setLayoutParams(params);
      blurImage.setLayoutParams(params);

      // Pages 5 and above skip updateImageState and keep the visibility set in the layout.
      if (position == 0) {
        updateImageState(hasImage0, position);
      } else if (position == 1) {
        updateImageState(SpUtils.getBooleanOrDefault("has_image1", false), position);
      } else if (position == 2) {
        updateImageState(SpUtils.getBooleanOrDefault("has_image2", false), position);
      } else if (position == 3) {
        updateImageState(SpUtils.getBooleanOrDefault("has_image3", false), position);
      } else if (position == 4) {
        updateImageState(SpUtils.getBooleanOrDefault("has_image4", false), position);
      }

      // The sharp image is loaded for every page, even when updateImageState has hidden it behind
      // the blur.
      ApiClient.loadProfileImage(BaseApi2.getImageBaseUrl() + images[position], bridgeImage, 3);
      container.addView(imageLayout);

      return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((RelativeLayout) object);
    }

    // Shows the image, or a blurred version with a notice when it is not allowed
    private void updateImageState(boolean hasImage, int position) {
      if(hasImage) {
        notAllowedLayout.setVisibility(View.GONE);
        blurImage.setVisibility(View.GONE);
        bridgeImage.setVisibility(View.VISIBLE);
      } else {
        notAllowedLayout.setVisibility(View.VISIBLE);
        blurImage.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the sharp image's space while the blurred copy, loaded through the app's
        // Volley ImageLoader, is shown on top.
        bridgeImage.setVisibility(View.INVISIBLE);
        com.android.volley.toolbox.ImageLoader imageLoader = BridgeApplication.getInstance().getImageLoader();
        blurImage.setImageUrl(BaseApi2.getImageBaseUrl() + images[position], imageLoader);
      }
    }
  }
}
