/*
 * Shows the main information screen: a swipeable image gallery driven by the img_info array of
 * MyApplication.metroData, plus buttons that open text pages, dialogs, mail and share choosers and
 * a privacy policy popup. setupButtons wires every button and builds the pager from getView(), so
 * refreshContent, its only caller, must run after onCreateView. The viewCreated flag, cleared in
 * onStop, makes the next refreshContent run setupButtons again. The static imageInfo array is
 * shared by the fragment, its pager adapter and each ImageFragment page; each reloads it from
 * metroData and sorts it by pos so page indices line up.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainInfoFragment extends Fragment {
	/**
	 * Static so the static ImageFragment pages can reach it; it starts empty, so getCount returns
	 * 0 until data is loaded.
	 */
	static JSONArray imageInfo = new JSONArray();
	
	/**
	 * Set in onCreateView, which in the fragment lifecycle runs before onStart, where
	 * app.loadMetroData may be called.
	 */
	public MyApplication app;
	/**
	 * True once setupButtons has run; reset in onStop so the next refreshContent rebuilds the
	 * buttons and pager.
	 */
	boolean viewCreated = false;
	private ViewPager galleryPager;
	private ImagePagerAdapter pagerAdapter;
	static Double scaleFactor;
	private View rootView;

	/**
	 * Copies each element into a list, sorts ascending by the integer pos field and returns a new
	 * array, leaving the input array unchanged. For pos values 3 and 1 the comparator returns 2,
	 * so the second element goes first. If an element lacks pos, the exception is printed and the
	 * pair counts as equal. A non-object element makes getJSONObject throw out of the method.
	 */
	public static JSONArray sortByPos(JSONArray array) throws JSONException {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.getJSONObject(i));
        }
        if(jsons.size() > 0){
		    Collections.sort( jsons, new Comparator<JSONObject>() {
		        @Override
		        public int compare(JSONObject lhs, JSONObject rhs) {
		            try {
						return lhs.getInt("pos") - rhs.getInt("pos");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return 0;
		        }
		    });
		}
        return new JSONArray(jsons);
    }

    /**
     * Builds a text block in which each entry starts with a newline and a space. If the package
     * lookup fails, the three app lines are left out and the OS, device and screen lines follow
     * directly.
     */
    static public String buildDeviceInfo(Activity activity) {
		String info = "";
		
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			info += "\n APP Package Name: " + activity.getPackageName();
			info += "\n APP Version Name: " + packageInfo.versionName;
			info += "\n APP Version Code: " + packageInfo.versionCode;
			info += "\n";
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		info += "\n OS API Level: " + android.os.Build.VERSION.SDK + " (" + android.os.Build.VERSION.RELEASE + ")";
		info += "\n Device: " + android.os.Build.DEVICE;
		info += "\n Model: " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		info += "\n Manufacturer: " + android.os.Build.MANUFACTURER;
		
		// Width and height are the default display's size in pixels.
		info += "\n screenWidth: " + activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		info += "\n screenHeigth: " + activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		
		return info;
	}
	
    LinearLayout offlineMapLayout;

	/**
	 * Loads metro data when it is absent or has no metro key, then refreshes imageInfo. If
	 * img_info is missing, the previous imageInfo is kept and only re-sorted; JSON errors are
	 * printed and the method returns normally.
	 */
	@Override
	public void onStart() {
		super.onStart();
        try{
	        if(MyApplication.metroData == null || !MyApplication.metroData.has("metro"))
	        	app.loadMetroData(false);
	        JSONObject js = MyApplication.metroData;
	        if(js.has("img_info"))
	        	imageInfo = js.getJSONArray("img_info");

            imageInfo = sortByPos(imageInfo);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MyApplication)getContext().getApplicationContext();
		return rootView = inflater.inflate(R.layout.fragment_main_info, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    void setupButtons() {
        viewCreated = true;

        // getView() returns the view made by onCreateView, so this method needs that view to
        // exist.
        rootView = getView();

        offlineMapLayout = (LinearLayout)rootView.findViewById(R.id.downloadofflinemap);
        Button pb = (Button)rootView.findViewById(R.id.downloadofflinemap_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // One listener serves both dialog buttons; only the positive button acts, posting
                // four named events one after another, while cancel just closes the dialog.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MessageEvent event = new MessageEvent("showMap");
                            EventBus.getDefault().post(event);
                            event = new MessageEvent("showMapOffline");
                            EventBus.getDefault().post(event);
                            event = new MessageEvent("offline-show");
                            EventBus.getDefault().post(event);
                            event = new MessageEvent("offline-watch");
                            EventBus.getDefault().post(event);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder = builder.setMessage(getText(R.string.download_offline_map_text));
                builder = builder.setPositiveButton(getString(R.string.watch_video_to_download), dialogListener);
                builder = builder.setNegativeButton(getText(R.string.cancel), dialogListener);
                builder.show();
            }
        });
        // The download banner shows only while no offline map is present.
        offlineMapLayout.setVisibility(app.hasOfflineMap() ? View.GONE : View.VISIBLE);

        pb = (Button)rootView.findViewById(R.id.fare_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // The fare, ticketing and lines buttons all open MainInfoText and differ only in
                // the type extra.
                Intent openDetails = new Intent(getContext(), MainInfoText.class);
                openDetails.putExtra("type", "fare");
                getContext().startActivity(openDetails);
            }
        });
        pb = (Button)rootView.findViewById(R.id.ticketing_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent openDetails = new Intent(getContext(), MainInfoText.class);
                openDetails.putExtra("type", "ticketing");
                getContext().startActivity(openDetails);
            }
        });
        pb = (Button)rootView.findViewById(R.id.lines_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent openDetails = new Intent(getContext(), MainInfoText.class);
                openDetails.putExtra("type", "lines");
                getContext().startActivity(openDetails);
            }
        });
        Button sb = (Button)rootView.findViewById(R.id.settings_button);
        sb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                LanguageDialogFragment newFragment = new LanguageDialogFragment();
                // Both the language and theme dialogs use the child fragment manager with the same
                // tag.
                newFragment.show(getChildFragmentManager(), "tag");
            }
        });
        sb.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                // A long press reloads metro data with true, unlike the false passed when data is
                // missing, and shows a short toast.
                app.loadMetroData(true);
                Toast.makeText(getActivity(), "...", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        pb = (Button)rootView.findViewById(R.id.theme_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                ThemeDialogFragment newFragment = new ThemeDialogFragment();
                newFragment.show(getChildFragmentManager(), "tag");
            }
        });
        pb = (Button)rootView.findViewById(R.id.discovermore_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	try {
                // Any exception while starting the activity is printed, and the click has no
                // visible effect.
                Intent openDetails = new Intent(getContext(), DiscovermoreActivity.class);
                    getContext().startActivity(openDetails);
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
        	}
        });
        pb = (Button)rootView.findViewById(R.id.contact_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                String info = MainInfoFragment.buildDeviceInfo(getActivity());
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@appmaker.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                // The blank lines and marker line put the device info at the bottom of the mail
                // body, leaving room for the user's text above it.
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n*** DO NOT DELETE ***\n\n"
                        + info);
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
        pb = (Button)rootView.findViewById(R.id.rate_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                RateDialogFragment.showDialog(getContext(), getChildFragmentManager());
            }
        });
        pb = (Button)rootView.findViewById(R.id.gdpr_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Consent is requested and the dialog shown with true, both anchored on the root
                // view.
                app.requestConsent(getContext(), true, rootView.getRootView());
                app.showGdprDialog(getContext(), true, rootView.getRootView());
            }
        });
        // The GDPR row is hidden only when the stored flag is false; a missing flag defaults to
        // true and keeps it visible.
        if(!MyApplication.prefs.getBoolean("GDPREU", true))
            rootView.findViewById(R.id.gdpr).setVisibility(View.GONE);
        pb = (Button)rootView.findViewById(R.id.policy_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                showPrivacyPolicy();
            }
        });
        pb = (Button)rootView.findViewById(R.id.share_button);
        pb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The shared text is a store listing link ending in MyApplication.appName.
                share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.dordafen.metro." + MyApplication.appName);
                startActivity(Intent.createChooser(share, getString(R.string.share)));
            }
        });

		// the gallery fills the screen width at a 666:500 ratio
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// For a 1080 px wide screen the scale is 1080/666 ≈ 1.6216, and 500 times that is 810.8,
		// truncated to 810 px.
		scaleFactor = screenWidth/666d;
		int height = Double.valueOf(500 * scaleFactor).intValue();

        try{
	        // The same loading as in onStart, repeated so the adapter built below counts current
	        // data.
	        if(MyApplication.metroData == null || !MyApplication.metroData.has("metro"))
	        	app.loadMetroData(false);
	        JSONObject js = MyApplication.metroData;
	        if(js.has("img_info"))
	        	imageInfo = js.getJSONArray("img_info");

            imageInfo = sortByPos(imageInfo);

	        // Pages are managed by the child fragment manager, so they are nested in this
	        // fragment.
	        pagerAdapter = new ImagePagerAdapter(getChildFragmentManager());
	      // Set up the ViewPager with the sections adapter.
	        galleryPager = (ViewPager)rootView.findViewById(R.id.galleryPager);
	        galleryPager.setAdapter(pagerAdapter);
	        // Keeps up to three pages on each side of the current one alive instead of destroying
	        // them.
	        galleryPager.setOffscreenPageLimit(3);
			// These layout params replace the pager's size from XML with the scaled width and
			// height.
			galleryPager.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, height));
	        UnderlinePageIndicator indicator = (UnderlinePageIndicator)rootView.findViewById(R.id.indicators);
	        // With fading off, the underline indicator stays visible.
	        indicator.setFades(false);
	        indicator.setViewPager(galleryPager);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }

    static int screenWidth;

    @Override
    public void onStop() {
        super.onStop();
        viewCreated = false;
    }

    /**
     * Runs setupButtons when the view has not been wired since the last onStop. Unlike
     * setupButtons, it does not load metro data itself, so metroData must already be set.
     */
    public void refreshContent() {
        if(!viewCreated)
            setupButtons();
        offlineMapLayout.setVisibility(app.hasOfflineMap() ? View.GONE : View.VISIBLE);

        try{
            JSONObject js = MyApplication.metroData;
            if(js.has("img_info"))
                imageInfo = js.getJSONArray("img_info");

            imageInfo = sortByPos(imageInfo);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	// The adapter recounts pages from the updated imageInfo.
    	pagerAdapter.notifyDataSetChanged();
    }

	public void onDataReady() {
	}

	/**
	 * The open policy popup and its view; policyPopup is null when none is showing.
	 */
	PopupWindow policyPopup = null;
	View policyView = null;
    void showPrivacyPolicy() {
        try {
            // Dismissing any earlier popup first keeps at most one policy popup open.
            if(policyPopup != null) {
                policyPopup.dismiss();
                policyPopup = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		try {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the custom layout/view
            policyView = inflater.inflate(R.layout.policy, null);

            policyPopup = new PopupWindow(policyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable so the popup receives key events, including the back key.
            policyPopup.setFocusable(true);

            Button testBtn = (Button) policyView.findViewById(R.id.back);
            testBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    policyPopup.dismiss();
                    policyPopup = null;
                }
            });

            final WebView web = (WebView)policyView.findViewById(R.id.web);
            // A placeholder page shows until the delayed load below replaces it.
            final String nodata = "<html><head><title>TITLE!!!</title></head><body><p>Loading...</p></body></html>";
            web.loadDataWithBaseURL(null, nodata, "text/html", "UTF-8", null);

            Handler handler = new Handler();

            // The real policy page is loaded 1000 ms later on this thread's looper.
            handler.postDelayed(new Runnable() {
                public void run() {
                    web.loadUrl("https://appmaker.example/privacypolicy?appdsg");
                }
            }, 1000);

            // The tag keeps a reference to this fragment on the popup's view.
            policyView.setTag(this);
            // Posting defers showAtLocation to the root view's message queue, so it runs after
            // this method returns.
            rootView.getRootView().post(new Runnable() {
                @Override
                public void run() {
                    policyPopup.showAtLocation(rootView.getRootView(), Gravity.CENTER, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	
	/**
	 * Inner class so it shares the fragment's static imageInfo, whose length sets the page count.
	 */
	public class ImagePagerAdapter extends FragmentPagerAdapter {

	    public ImagePagerAdapter(FragmentManager fm) {
	        super(fm);
		}

	    @Override
	    public Fragment getItem(int position) {
	        // Each page gets only its index; the image entry is looked up when the page builds its
	        // view.
	        return ImageFragment.newInstance(position);
	    }

	    @Override
	    public int getCount() {     
	        return imageInfo.length();
	    }

	    // pages are built anew on refreshContent, so new image info shows
	    @Override
	    public int getItemPosition(Object object) {
	        return POSITION_NONE;
	    }
	}
	
	public static class ImageFragment extends Fragment {
	    /**
	     * The index goes into the arguments bundle, which the fragment manager keeps when it
	     * recreates the fragment.
	     */
	    public static ImageFragment newInstance(int sectionNumber) {
	    	ImageFragment fragment = new ImageFragment();
	        Bundle args = new Bundle();
	        args.putInt("section_number", sectionNumber);
	        fragment.setArguments(args);
	        return fragment;
	    }
	 
	    @Override
	    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	View rootView = inflater.inflate(R.layout.fragment_img, container, false);
			ImageView img = (ImageView)rootView.findViewById(R.id.img);

	        int i = getArguments().getInt("section_number");

	        try {
	        	// Re-sorting from metroData keeps index i in the same order that getCount and the
	        	// other pages use; if img_info is missing, the exception is printed and imageInfo
	        	// stays as it was.
	        	imageInfo = sortByPos(MyApplication.metroData.getJSONArray("img_info"));
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }

	        // The shared static width and scale are rewritten here with the same 666:500 ratio as
	        // the pager.
	        MainInfoFragment.screenWidth = getResources().getDisplayMetrics().widthPixels;
	        MainInfoFragment.scaleFactor = screenWidth/666d;
	        Double height = 500 * scaleFactor;

        	try {
	        	JSONObject obj;
				// An out-of-range index throws a JSONException that is caught, leaving the image
				// view without a picture.
				obj = imageInfo.getJSONObject(i);
	            img.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, height.intValue()));
	            // The URL is a fixed image host path followed by the entry's img file name;
	            // Picasso then loads it into the view asynchronously.
	            String fname = "https://imagehost.example" + "/uploads/i/i/" + obj.getString("img");
	            Picasso.get().load(fname).into(img);
			} catch (JSONException e) {
				e.printStackTrace();
			}

	        return rootView;
	    }
	}
}
