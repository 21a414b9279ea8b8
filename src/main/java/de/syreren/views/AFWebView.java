package de.syreren.views;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFScaleType;
import de.syreren.enums.AFViewType;
import de.syreren.events.AFEventHandling;
import de.syreren.events.ShouldOverrideUrlLoadingHandler;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

public class AFWebView extends AFView {

	/**
	 * The embedded web view, set to null on the UI thread in onDestroy; the UI-thread runnables
	 * check it for null before use.
	 */
	private AFExtendedWebView webView;

    /**
     * The view added by setFullscreenView on top of the web view; it is null when no such view is
     * shown.
     */
    private View mCustomView = null;

	/**
	 * Set once YouTube initialization succeeds; it is null before that and again after the cleanup
	 * in onResume.
	 */
	private YouTubePlayer youTubePlayer;

    /**
     * Holds the YouTube fragment; handleUrl makes it visible, and it is hidden again when control
     * returns to the web view.
     */
    private FrameLayout youTubeContainer;

    /**
     * These three constructors only call the superclass and never inflate the layout, so webView
     * stays null for views built through them.
     */
    public AFWebView(Context ctx) {
        super(ctx);
	}

    public AFWebView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public AFWebView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    /**
     * Inflates the layout, routes link clicks, applies the style's background and sets up
     * pull-to-refresh.
     */
    public AFWebView(AppContext context) {
		super(context);

		// construct view
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_webview, this, true);
		webView = (AFExtendedWebView) findViewById(R.id.webview);
		webView.setParent(this);
        webView.setShouldOverrideUrlLoadingHandler(new ShouldOverrideUrlLoadingHandler() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is first offered to AFEventHandling.handleLink, and its result
                // is returned as the override decision.
                return AFEventHandling.handleLink(mActivity, AFWebView.this, mNode, url);
            }
        });

        // use a hardware layer
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// set background
        boolean isLandscpae = Application.isLandscape(mActivity);
        // "#FFFFFF" is passed as the fallback color for the style's content background.
        setBackgroundColor(SystemHelper.parseColor(
                mStyle.getContentBackgroundColor(isLandscpae), "#FFFFFF"));
		// A failure to load the background image is only logged, so a bad style entry does not
		// stop the view from being built.
		try {
			String bgimg = mStyle.getContentBackgroundImage(isLandscpae);
			if ((bgimg != null) && !bgimg.isEmpty()) {
				ImageView bgImage = (ImageView) findViewById(R.id.backgroundImage);
				// The scale type falls back to scaleAspectFill when the style gives none.
				bgImage.setScaleType(EnumConverter.getImageScaleType(
						SystemHelper.getNullable(mStyle.getContentScaleType(isLandscpae), AFScaleType.scaleAspectFill)
				));
				StyleHelper.setImage(mActivity, bgImage, bgimg,
						AFScaleType.scaleAspectFill);
			}
		} catch (Exception e) {
			Logger.e("Failed to load image", e);
		}

        // set up pull-to-refresh
        boolean disableRefresh = SystemHelper.getNullable(mNode.getExtras().getDisableRefresh(), false);
        // A null disableRefresh flag counts as false. Refresh is also not set up for URL nodes
        // whose content ends in ".pdf" (any case), because handleUrl opens those in an external
        // viewer.
        if (disableRefresh) {
            SwipeRefreshLayout pull = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
            pull.setEnabled(false);
        } else if ((webView != null) && 
            ((mNode.getViewType() != AFViewType.webViewFromUrl) ||
            (!mNode.getContent().toLowerCase(Locale.US).endsWith(".pdf")))) {
            setupPullToRefresh(webView);
        }
	}

	/**
	 * The address for the next load: the page URL for URL nodes, or the base URL for source nodes.
	 */
	private String mUrlToLoad = null;

	/**
	 * The HTML source for source nodes; it is null for URL nodes.
	 */
	private String mContentToLoad = null;

	/**
	 * While true, onUpdateComplete only stores the URL and content and does not call loadWebView.
	 */
	private boolean loadDelayed = false;

	/**
	 * Stops loadWebView from loading the same stored URL or content twice; it is reset before each
	 * new load.
	 */
	private boolean isLoaded = false;

	@Override
	public void onUpdateBegin(boolean wasActiveBeforeUpdateBegin, AFDefaultAction defaultAction) {
		super.onUpdateBegin(wasActiveBeforeUpdateBegin, defaultAction);
		// Only a view that was active before the update resets its loaded state and starts a
		// reload.
		if (wasActiveBeforeUpdateBegin) {
			// mark as not yet loaded
			isLoaded = false;

			// perform "before load" action
			webView.beginReload();
		}
	}

	/**
	 * True until the first onUpdateComplete call, which does not report completion itself.
	 */
	private boolean first = true;

	@Override
	public void onUpdateComplete(final AFNode node, final AFDefaultAction action) {
		// A null node skips loading but still goes through the completion handling below.
		if (node != null) {
			// nothing to do if the same node arrives outside of an update
			if (!isUpdateInProgress && (mNode != null) && mNode.equals(node)) {
				return;
			}

			// update node
			mNode = node;

			// update settings
			webView.setUrlSuffix(node.getExtras().getWebViewUrlSuffix());
			webView.setUrlParameter(node.getExtras().getWebViewUrlParameter());

			// initialize WebView view
			if (mNode.getViewType() == AFViewType.webViewFromUrl) {
				// A null URL skips handleUrl and is stored for a normal load. PDF and YouTube URLs
				// are handled by handleUrl and leave mUrlToLoad as it was.
				String url = node.getContent();
				// should handle URL?
				if ((url == null) || !handleUrl(url)) {
					// set URL
					mUrlToLoad = mNode.getContent();
					mContentToLoad = null; // unset, not relevant

					// should load or loading is delayed?
					if (!loadDelayed) {
						// mark as non loaded
						isLoaded = false;

						// make sure WebView is ready and load WebView view
						webView.clear();
						// Only URL nodes clear the web view first; source nodes load over the
						// current state.
						loadWebView();
					}
				}
			} else if (mNode.getViewType() == AFViewType.webViewFromSource) {
				// set URL and content
				mUrlToLoad = mNode.getExtras().getWebViewBaseUrl();
				// The source is loaded against the node's base URL, so relative links in it
				// resolve from there.
				mContentToLoad = mNode.getContent();

				// should load or loading is delayed?
				if (!loadDelayed) {
					// mark as non loaded
					isLoaded = false;

					// make sure WebView is ready and load WebView view
					loadWebView();
				}
			}
		}

		// handle parent on complete
		if (first) {
			// Completion is deferred on the first call. Without a maximum loading time, only
			// onPageFinished reports it.
			first = false;
			if (node != null) {
				// Example: with maximumLoadingTime 5, the parent is told the update is complete
				// after 5000 ms, unless onPageFinished has already set finished.
				final Integer maximumLoadingTime = node.getExtras().getMaximumLoadingTime();
				if (maximumLoadingTime != null) {
					handlerTimer.removeCallbacks((Runnable)null);
					handlerTimer.postDelayed(new Runnable() {
						public void run() {
							if (!finished) {
								finished = true;
								AFWebView.super.onUpdateComplete(node, action);
							}
						}
					}, 1000 * maximumLoadingTime);
				}
			}
		} else {
			// NOTE: the web view will set finished to true
			//		 when it is really loaded.
			super.onUpdateComplete(node, action);
		}
	}

	/**
	 * The downloaded PDF copy; onActivityResult deletes it when the viewer returns with
	 * requestCode.
	 */
	private File tempFile;

    /**
     * The request code used to launch the PDF viewer, matched later in onActivityResult.
     */
    private int requestCode;

	public boolean handleUrl(final String url) {
		// handle link
		boolean handled = false;
		if (url.toLowerCase(Locale.US).endsWith(".pdf")) {
			// mark as handled
			handled = true;

			// add pdf handling
			final AFWebView me = this;
			new Thread(new Runnable() {
				public void run() {
					if (mActivity != null) {
						// The runnable passed here re-runs handleUrl for the same URL. If null is
						// returned and the permission is already granted, nothing further happens
						// on this pass.
						BackendService backendService =
							mActivity.getBackendService(new Runnable() {
								public void run() {
									handleUrl(url);
								}
							});
                        // check for WRITE_EXTERNAL_STORAGE permission
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                            (mActivity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                            != PackageManager.PERMISSION_GRANTED)) {
                            // request the WRITE_EXTERNAL_STORAGE permission
                            int verifyPermissionRequestCode = new Random().nextInt() & 0xff;
                            SystemHelper.registerPermissionRequestCallback(
                                verifyPermissionRequestCode,
                                new SystemHelper.PermissionRequestCallback() {
                                @Override
                                public void gotResult(String[] permissions, int[] grantResults) {
                                    // The download is retried only when exactly one result comes
                                    // back as granted; a denial ends silently.
                                    if (grantResults.length == 1) {
                                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                            handleUrl(url);
                                        }
                                    }
                                }
                            });
                            mActivity.requestPermission(new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE", },
                                verifyPermissionRequestCode);
                        } else if (backendService != null) {
                            // get network options
                            NetworkOptions options = new NetworkOptions(url);
    
                            // get pdf
                            WebResourceResponse pdf = backendService.getWebManager().getData(options);
                            if (pdf != null) {
                                if (mNode != null) {
                                    String rootPath = Environment.getExternalStorageDirectory().toString();
                                    File dir = new File(rootPath, "pdf");
                                    if (dir.exists() || dir.mkdir()) {
                                        // get output stream
                                        try {
                                            // copy stream
                                            String prefix = url.substring(
                                                url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                                            tempFile = File.createTempFile(
                                                prefix.length() < 3 ? prefix + "___" : prefix,
                                                ".pdf", dir);
                                            InputStream in = pdf.getData();
                                            try {
                                                FileOutputStream f = new FileOutputStream(tempFile);
                                                try {
                                                    byte[] buffer = new byte[1024];
                                                    int len1 = 0;
                                                    // Copies in 1 KiB chunks until read returns zero or
                                                    // -1.
                                                    while ((len1 = in.read(buffer)) > 0) {
                                                        f.write(buffer, 0, len1);
                                                    }
                                                } finally {
                                                    // The output is closed in finally, and the input
                                                    // after it, so neither stream is left open when the
                                                    // copy throws.
                                                    f.close();
                                                }
                                            } finally {
                                                in.close();
                                            }
    
                                            // get file uri
                                            Uri uri = FileProvider.getUriForFile(
                                                mActivity, mActivity.getApplicationContext()
                                                .getPackageName() + ".fileprovider", tempFile);
    
                                            // show pdf
                                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                            pdfIntent.setDataAndType(uri, "application/pdf");
                                            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            // The request code is derived from the node's URL, so
                                            // the matching result can be recognized in
                                            // onActivityResult.
                                            requestCode = SystemHelper.getRequestCode(mNode.getUrl(), 0);
                                            mActivity.startActivityForResult(pdfIntent, requestCode);
                                        } catch (IOException e) {
                                            // An I/O failure is only printed; the user sees no
                                            // change.
                                            e.printStackTrace();
                                        } catch (ActivityNotFoundException e) {
                                            // When no app can display PDFs, the UI thread hides
                                            // the web view and shows the noPDFViewer notice
                                            // instead.
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        webView.setVisibility(View.GONE);
                                                        View noPDF = me.findViewById(R.id.noPDFViewer);
                                                        noPDF.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
					}
				}
			}).start();
		} else if (url.startsWith("https://www.youtube.com/") ||
				url.startsWith("http://www.youtube.com/")) {
			// mark as handled
			handled = true;

			// show YouTube player fragment
			YouTubePlayerFragment youTubeFragment = new YouTubePlayerFragment();
			// The player fragment is added to the container shown over the web view.
			youTubeContainer = (FrameLayout) findViewById(R.id.youtube);
            youTubeContainer.setVisibility(View.VISIBLE);
			FragmentManager fragmentManager = mActivity.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.youtube, youTubeFragment);
			fragmentTransaction.commit();

			// initialize it
			youTubeFragment
                .initialize(mActivity.getResources().getString(R.string.api_id),
                new YouTubePlayer.OnInitializedListener() {
					@Override
					public void onInitializationSuccess(
                        YouTubePlayer.Provider provider,
						YouTubePlayer youTubePlayer, boolean wasRestored) {
                        // let it play
                        String youTubeUrl = url.substring(url.lastIndexOf("/") + 1);
                        if (youTubeUrl.contains("?")) {
                            youTubeUrl = youTubeUrl.substring(0, youTubeUrl.indexOf("?"));
                        }
						youTubePlayer.loadVideo(youTubeUrl);

                        // set on full screen listener
                        youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                            @Override
                            public void onFullscreen(boolean fullScreen) {
                                // Tracked so onBackPressed can leave full screen before anything
                                // else.
                                isFullScreen = fullScreen;
                            }
                        });

						// store player
						AFWebView.this.youTubePlayer = youTubePlayer;
					}

					// On failure the container stays visible and no player is stored.
					@Override
					public void onInitializationFailure(
                        YouTubePlayer.Provider provider,
						YouTubeInitializationResult youtubeInitializationResult) {
						// ignore
					}
				});
			}

		return handled;
	}



    /**
     * Created on the constructing thread; it runs the maximum-loading-time callback.
     */
    private Handler handlerTimer = new Handler();

    /**
     * Set by onPageFinished or the timeout and not reset in this class, so these two paths report
     * completion at most once per instance.
     */
    private boolean finished = false;



	/**
	 * Reports completion with a null action unless the timeout has already done so.
	 */
	public void onPageFinished() {
		if (!finished) {
			finished = true;
			super.onUpdateComplete(mNode, null);
		}
	}

	/**
	 * Starts true, so nothing loads before the first onResume.
	 */
	private boolean paused = true;

	/**
	 * Loads only when the stored content is not yet loaded and the view is resumed; goTo runs on
	 * the UI thread with the stored URL and content.
	 */
	public void loadWebView() {
		// web view loaded?
		if (!isLoaded && !paused) {
			// mark as loaded
			isLoaded = true;
	
			// load URL
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (webView != null) {
						webView.goTo(mUrlToLoad, mContentToLoad);
					}
				}
			});
		}
	}

    private boolean isFullScreen = false;

	@Override
	public boolean onBackPressed() {
		// Order matters: leaving YouTube full screen comes first, then returning from the player
		// or moving back in history, and only then is the press passed to the superclass.
		if ((youTubePlayer != null) && isFullScreen) {
			// exit YouTube full screen
			youTubePlayer.setFullscreen(false);
			return true;
		} else if (webView.canGoBack()) {
			// When a player exists, the web view is popped back rather than navigated back with
			// goBack.
			if (youTubePlayer != null) {
				// move back to webview
				youTubePlayer.pause();
				youTubeContainer.setVisibility(INVISIBLE);
				webView.pop();
			} else {
				// move back
				webView.goBack();
			}
			return true;
		} else {
			return super.onBackPressed();
		}
	}

    /**
     * @see de.syreren.views.AFView#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The PDF viewer's result deletes the temporary copy and finishes the whole activity;
        // other codes only go to the superclass.
        if (requestCode == this.requestCode) {
            // close activity
            if (tempFile != null) {
                tempFile.delete();
            }
            mActivity.finish();
        }

        // pass to super
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * @see de.syreren.views.AFView#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Set before pausing the web view so that loadWebView starts nothing while paused.
		paused = true;
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (webView != null) {
						webView.onPause();
					}
				}
			});
		}
	}

	/**
	 * @see de.syreren.views.AFView#onResume()
	 */
	@Override
	public void onResume() {
        // Cleared before loadWebView so that a load stored while paused runs now.
        paused = false;
        loadWebView();
		if (youTubePlayer != null) {
			try {
				// query current time to check if we have to clean up
				youTubePlayer.getCurrentTimeMillis();
			} catch (Exception e) {
				// clean up
				try {
					youTubePlayer.release();
				} catch (Exception e2) {
					// ignore
				}
				youTubePlayer = null;
                isFullScreen = false;
                // With the player gone, the container is hidden and the web view is shown again.
                youTubeContainer.setVisibility(INVISIBLE);
				// move back to webview
				if (webView.canGoBack()) {
					webView.pop();
				}
				// set orientation
				if (mActivity != null) {
					// Restores the orientation the style and application request, replacing
					// whatever the player set.
					mActivity.setRequestedOrientation(
						StyleHelper.getOrientation(mActivity, mStyle,
						Application.getOrientation()));
				}
			}
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (webView != null) {
						webView.onResume();
					}
				}
			});
		}
        // The superclass is resumed only after the player and web view are restored.
        super.onResume();
	}

	/**
	 * @see de.syreren.views.AFView#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (webView != null) {
						webView.getSettings().setBuiltInZoomControls(true);
						webView.destroy();
					}
					// Set to null inside the runnable, so UI-thread work queued afterwards sees
					// the view as gone.
					webView = null;
				}
			});
        }
        // Release errors are ignored, since the view is being destroyed anyway.
        if (youTubePlayer != null) {
            try {
                youTubePlayer.release();
			} catch (Exception e) {
				// ignore
			}
		}
		tempFile = null;
		super.onDestroy();
	}

    /**
     * Reverses setFullscreenView: removes the custom view and shows the web view again on the UI
     * thread.
     */
    public void removeFullscreenView() {
        if (mCustomView != null) {
            removeView(mCustomView);
            mCustomView = null;
        }
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * INVISIBLE hides the web view but keeps its layout space while the custom view is shown.
     */
    public void setFullscreenView(View view) {
        addView(view);
        mCustomView = view;
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (webView != null) {
                        webView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

	/**
	 * Turning the delay off does not load anything by itself; the next onUpdateComplete or
	 * loadWebView call does.
	 */
	public void setLoadDelayed(boolean state) {
		loadDelayed = state;
	}

}
