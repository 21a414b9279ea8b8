package de.syreren.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFScaleType;
import de.syreren.events.AFEventManager;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the user interaction and the initialisation process of the navbar.
 *
 */
public class Navbar extends RelativeLayout {

   /**
    * Log tag of this view.
    */
   protected static final String TAG = "Navbar";

   /**
    * Height of the navbar.
    */
   private int navbarHeight = 70;

   /**
    * Calling Activity that holds the new Navbar.
    */
   private NodeActivity mActivity;

   /**
    * Parent node of the navbar and the source of the events.
    */
   private AFNode mParentNode;

   /**
    * Reference of the View of the image in the navbar.
    */
   private ImageView navbarImageView;

   /**
    * Reference of the View of the text in the navbar.
    */
   private TextView navbarText;

   /**
    * Boolean value if the navbar is disabled or not.
    * That affects the height of the navbar and some functionaltiy
    * that just should happen when the navbar is visible.
    */
   private boolean navbarDisabled = false;
   
   private NavbarContainer navbarLeft;
   private NavbarContainer navbarRight;
   
   private AFView parentView;


   /**
    * This Constructor calls the init method of this class.
    *
    * @param context The context to set the navbar to.
    */
   public Navbar(Context context) {
      super(context);
      init(context);
   }

   /**
    * This Constructor calls the init method of this class.
    *
    * @param context The context to set the navbar to.
    * @param attrs   Attributes for this view.
    */
   public Navbar(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
   }

   /**
    * This Constructor calls the init method of this class.
    *
    * @param context  The context to set the navbar to.
    * @param attrs    Attributes for this view.
    * @param defStyle The default style of the view.
    */
   public Navbar(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context);
   }

   /**
    * This Constructor calls the init method of this class.
    *
    * @param context The context to set the navbar to.
    */
   public Navbar(NodeActivity context) {
      super(context);
      init(context);
   }


   /**
    * Initializes the view.
    *
    * @param context The context to set the navbar to.
    */
   private void init(Context context) {
      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      li.inflate(R.layout.navbar, this, true);
   }


   /**
    * This method initializes and sets up the navbar.
    *
    * @param context The context to set the navbar to.
    * @param currentNode The current node for the settings of the navbar.
    * @param parentStyle The style of the parent node.
    * @param data The data of the parent node.
    * @param parentView The view that holds the navbar.
    */
   public void setup(final NodeActivity context, final AFNode currentNode, AFStyle parentStyle, JSONObject data, final AFView parentView) {
	   this.parentView = parentView;
      // A null style is replaced by an empty one so the style getters below always have an object.
      // If even that fails, setup returns with only parentView updated.
      if (parentStyle == null) {
         try {
            parentStyle = new AFStyle(new AFJSONObject("{}"));
         } catch (JSONException e) {
            return;
         }
      }
      mActivity = context;
      mParentNode = currentNode;

      // Views are looked up here, not in init, so setImage and setTitle need setup to have run
      // first.
      navbarImageView = (ImageView) findViewById(R.id.navbarImage);
      final ImageView navbarBackgroundImageView = (ImageView) findViewById(R.id.navbarBackgroundImage);
      navbarText = (TextView) findViewById(R.id.navbarText);
      navbarRight = (NavbarContainer) findViewById(R.id.navbarItemsRight);
      navbarLeft = (NavbarContainer) findViewById(R.id.navbarItemsLeft);
      
      final boolean isLandscape = Application.isLandscape(mActivity);
      final boolean navbarPreferText = SystemHelper.getNullable(parentStyle.getContentNavbarPreferText(isLandscape), false);

      final String navbarImage = parentStyle.getContentNavbarImage(Application.isLandscape(mActivity));
      // parentStyle is reassigned above, so the Runnables below cannot capture it. This final copy
      // carries it into them.
      final AFStyle finalStyle = parentStyle;
      // Style height is scaled to pixels and turned back into dp, so navbarHeight is held in dp
      // and converted to pixels only where a view is sized. A null style height counts as 0.
      int heightTmp = (int) SystemHelper.PxToDp(context, (float) mActivity.getSystemHelper().toScaledPx(SystemHelper.getNullable(StyleHelper.getContentNavbarHeight(context, parentStyle, isLandscape), 0)));
      // A disabled navbar always gets height 0, and a missing or zero height falls back to 50 dp.
      // hide() and show() only flip the flag, so the height changes on the next setup call.
      if (navbarDisabled) {
         heightTmp = 0;
      } else if (heightTmp == 0) {
         heightTmp = 50;
      }
      navbarHeight = heightTmp;
      Logger.d("Navbarheight: " + navbarHeight);
      final String navbarBackgroundColor = parentStyle.getContentNavbarBackgroundColor(isLandscape);
      final String navbarForegroundColor = parentStyle.getContentNavbarForegroundColor(isLandscape);
      final String navbarBackgroundImage = parentStyle.getContentNavbarBackgroundImage(isLandscape);
      final AFScaleType navbarBackgroundImageScaleType = parentStyle.getContentNavbarBackgroundImageScaleType(isLandscape);

      if (navbarBackgroundColor != null && navbarBackgroundColor.length() > 0) {
         SystemHelper.setStatusBarColor(context, SystemHelper.alterColor(SystemHelper.parseColor(navbarBackgroundColor, "#000000")));
      }

      // Apply the navbar layout and contents on the UI thread
      if (context != null) {
         // All view changes are posted to the UI thread. The values they use are computed
         // beforehand and captured as finals. With a null context nothing is shown, but the fields
         // are already set.
         context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // onDestroy may have cleared the views (screen closed while loading) before this ran.
               if (mActivity == null) {
                  return;
               }
               if (!navbarDisabled) {
                  setVisibility(VISIBLE);

                  // The cast needs this view's parent to be a RelativeLayout. Other parents throw
                  // ClassCastException.
                  RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                  lp.height = SystemHelper.DpToPx(mActivity, navbarHeight);
                  Navbar.this.setLayoutParams(lp);

                  navbarBackgroundImageView.setBackgroundColor(SystemHelper.parseColor(navbarBackgroundColor, "#ffffff"));


                  // The image path is taken only when an image is configured and text is not
                  // preferred. With an empty image string the image view is shown but nothing is
                  // loaded and no click listener is set.
                  if (navbarImage != null && !navbarPreferText && null != navbarImageView) {
                     navbarImageView.setVisibility(VISIBLE);
                     try {

                        if (!navbarImage.isEmpty()) {
                           StyleHelper.setImageWithCallback(mActivity, navbarImageView, navbarImage, null, new Runnable() {
                              @Override
                              public void run() {
                                 if (mActivity != null) {
                                    // The load callback is posted again to the UI thread.
                                    // mActivity and navbarImageView are checked because onDestroy
                                    // may clear them before the image arrives.
                                    mActivity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                          if (navbarImageView != null) {
                                             Drawable image = navbarImageView.getDrawable();
                                             if (image != null) {
                                                Rect imageBounds = image.getBounds();
                                                // A zero-sized drawable is skipped, which keeps the
                                                // division below from dividing by zero.
                                                if (imageBounds.width() * imageBounds.height() > 0) {
                                                   ViewGroup.LayoutParams layoutParams = navbarImageView.getLayoutParams();
                                                   // Height is kept and width follows the aspect ratio.
                                                   // If 50 dp is 100 px, a 300×100 drawable gets a
                                                   // width of 300 px.
                                                   layoutParams.width = SystemHelper.DpToPx(mActivity, navbarHeight) * imageBounds.width() / imageBounds.height();
                                                   navbarImageView.setLayoutParams(layoutParams);
                                                }
                                             }
                                          }
                                       }
                                    });
                                 }
                              }
                           }, SystemHelper.getDisplaySize(mActivity).x, navbarHeight);
                           navbarImageView.setOnClickListener(new OnClickListener() {
                              @Override
                              public void onClick(View view) {
						        	 AFEventManager.fireEvent("navbarLogoClicked", mActivity, parentView, currentNode, null);
							}
						});
                        }
                     } catch (Throwable t) {
                        Logger.e("", "Problem with ImageLoader: " + t.toString());
                     }
                  } else {
                     navbarText.setVisibility(VISIBLE);
                     // Without a node the text is empty rather than null.
                     navbarText.setText(currentNode != null ? currentNode.getTitle() : "");
                     navbarText.setTextColor(SystemHelper.parseColor(navbarForegroundColor, "#000000"));

                     // 28.0 is the font size used when the style gives none.
                     Double fontSize = StyleHelper.getNavbarFontSize(mActivity, finalStyle, 28.0, isLandscape);
                     mActivity.getSystemHelper().setFontSize(navbarText, fontSize);

                     String navbarFont = finalStyle.getContentNavbarFont(Application.isLandscape(mActivity));
                     if (navbarFont != null) {
                        TypefaceManager.setTypeface(navbarText, navbarFont);
                     }
                  }

                  Map<String, AFNode> namedNodes;
                  if (currentNode != null) {
                     namedNodes = currentNode.getNamedNodes();
                  } else {
                     // Without a node an empty map is used, so no container is set up.
                     namedNodes = new HashMap<String, AFNode>();
                  }
                  if (namedNodes != null) {


                     if (namedNodes.containsKey("menuRight")) {
                   	  navbarRight.setupR(mActivity, namedNodes.get("menuRight"), finalStyle, data, parentView);
                     }
                     // "menu" and "menuLeft" both fill the left container. Each setup clears it
                     // first, so when both exist the "menuLeft" items are the ones left. Absent
                     // keys leave a container as it was.
                     if (namedNodes.containsKey("menu")) {
                    	 navbarLeft.setup(mActivity, namedNodes.get("menu"), finalStyle, data, parentView);
                     }
                     if (namedNodes.containsKey("menuLeft")) {
                    	 navbarLeft.setup(mActivity, namedNodes.get("menuLeft"), finalStyle, data, parentView);
                     }
                  }


                  if (navbarBackgroundImage != null && !navbarBackgroundImage.isEmpty()) {
                     StyleHelper.setImage(mActivity, navbarBackgroundImageView, navbarBackgroundImage, navbarBackgroundImageScaleType);
                  }
               } else {
                  setVisibility(GONE);
               }
               Navbar.this.requestLayout();
            }
         });
      }
   }

   /**
    * This method removes the items of both navbar containers before a refresh.
    */
   public void startRefresh() {
      // Containers are found by id rather than by the fields, so this works before setup. Each one
      // clears only if it already has an activity.
      NavbarContainer rightContainer = (NavbarContainer) findViewById(R.id.navbarItemsRight);
      NavbarContainer leftContainer = (NavbarContainer) findViewById(R.id.navbarItemsLeft);
      if (leftContainer != null) {
    	  leftContainer.onUpdateBegin(true, null);
      }
      if (rightContainer != null) {
    	  rightContainer.onUpdateBegin(true, null);
      }
   }


   /**
    * This method returns the navbar height.
    *
    * @return The current height of the navbar.
    */
   public int getNavbarHeight() {
      // While hidden this reports 0, but the stored height is kept for when the navbar is shown
      // again.
      return navbarDisabled ? 0 : navbarHeight;
   }

   /**
    * Hides the navbar.
    */
   public void hide() {
      // Only the flag changes. Visibility and height follow on the next setup.
      navbarDisabled = true;
   }

   /**
    * Shows the navbar.
    */
   public void show() {
      navbarDisabled = false;
   }


   /**
    * This methods sets a new title in the navbar.
    *
    * @param title The title to set.
    */
   public void setTitle(final String title) {
      if (mActivity != null) {
         mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (navbarText != null) {
                  navbarText.setText(title);
               }
            }
         });
      }
   }


   /**
    * This method cleans up the Activity connection and the parent nodes.
    * It also sets the text to null.
    */
   public void onDestroy() {
      // After this, setTitle posts nothing because mActivity is null.
      mActivity = null;
      navbarImageView = null;
      navbarText = null;

      String nodeTitle = "";
      if (null != mParentNode) {
         // The title is read before the node reference is cleared so it can be logged.
         nodeTitle = mParentNode.getTitle();
      }
      mParentNode = null;

      Logger.i("onDestroy: Navbar of " + nodeTitle);
   }

   /**
    * This method sets the image or text of the navbar depending on the given url.
    *
    * @param url The URL of the image to set.
    */
   public void setImage(String url) {
      // Null switches back to text and clears the image, and an empty URL changes nothing. Views
      // are touched directly, so the caller must be on the UI thread.
      if (url != null) {
         if (!url.isEmpty()) {
            navbarText.setVisibility(GONE);
            navbarImageView.setVisibility(VISIBLE);
            StyleHelper.setImage(mActivity, navbarImageView, url, null);
         }
      } else {
         navbarImageView.setImageResource(0);
         navbarText.setVisibility(VISIBLE);
         navbarImageView.setVisibility(GONE);
      }
   }

   /**
    * This method sets the new parent Node of this navbar
    * and updates all containers with the new incoming data.
    *
    * @param node The parent node of the navbar.
    * @param style The parent style of the navbar.
    * @param data The parent data of the navbar.
    */
   public void setNewParent(AFNode node, AFStyle style, JSONObject data) {
      mParentNode = node;
      // node must not be null.
      Map<String, AFNode> namedNodes = node.getNamedNodes();
      AFNode rigth = null;
      AFNode left = null;
      if (namedNodes != null) {
          if (namedNodes.containsKey("menuRight")) {
        	  rigth = namedNodes.get("menuRight");
          }
          if (namedNodes.containsKey("menu")) {
        	  left = namedNodes.get("menu");
          }
          // "menuLeft" takes precedence over "menu" here as well.
          if (namedNodes.containsKey("menuLeft")) {
        	  left = namedNodes.get("menuLeft");
          }
      }
      // Unlike setup, a container whose key is missing is still set up with a null node. That
      // clears its items and adds none.
      if (navbarLeft != null) {
    	  navbarLeft.setup(mActivity, left, style, data, parentView);
      }
      if (navbarRight != null) {
    	  navbarRight.setupR(mActivity, rigth, style, data, parentView);
      }
   }
}
