/*
 * Activity with four WebViews inside a ViewFlipper, each showing a store page. A horizontal swipe
 * on any of them moves to the previous or next view. Setup of the views is posted as a Runnable to
 * a Handler on the main thread while a progress dialog shows, and the Runnable ends by sending a
 * message whose handling dismisses that dialog. Every WebView forwards its touches to
 * touchHandler, which keeps the x position of the last press in a field and compares it with the
 * release.
 */
package getjar.android.client.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import getjar.android.client.R;
import getjar.android.client.global.MyWebViewClient;

public class WebViewFlipper extends Activity 
{
   /**
    * Reused for each of the four WebViews in turn, so after setup it refers to the last one.
    */
   WebView Page;
   
   String TAG = "WebViewFlipper";
   /**
    * Set on ACTION_DOWN and read on ACTION_UP, and shared by all four WebViews.
    */
   private float downXValue;
   static String id = new String() ;
    
   private ProgressDialog pd = null;  
   /**
    * Any message dismisses the progress dialog. pd is already set by then, because the posted
    * setup, and the message it sends, run only after onCreate returns.
    */
   private Handler handler = new Handler()   {  
      @Override  
      public void handleMessage(Message msg) {  
        pd.dismiss();  
      }  
    };  
   
   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.article);
     
     // Runs on the main thread after onCreate returns, through the handler post below.
     viewart = new Runnable()
      {            
           
          public void run()
          {                  
               Page = (WebView) findViewById(R.id.definition);
            
               Page.getSettings().setJavaScriptEnabled(true);
             
               // The listener returns false, so the WebView still scrolls and follows links after
               // the swipe check.
               Page.setOnTouchListener(new View.OnTouchListener()
               {           
                   public boolean onTouch(View v, MotionEvent event)
                   {
                        Log.d(TAG, "Inside onTouch of 1st WebView !!!!!");
                        touchHandler (v, event);
                       return false;
                   }
               });
               
               Page.loadUrl("http://m.appstore.example/");  
               Page.setWebViewClient(new MyWebViewClient()); 
            
               // The same steps repeat for the remaining three views, each loading its own page.
               Page = (WebView) findViewById(R.id.mproof);          
               Page.getSettings().setJavaScriptEnabled(true);
             
               Page.setOnTouchListener(new View.OnTouchListener()
               {           
                   public boolean onTouch(View v, MotionEvent event)
                   {
                       Log.d(TAG, "Inside onTouch of 2nd WebView !!!!!");
                       touchHandler (v, event);
                       return false;
                   }
               });
            
               Page.loadUrl("http://m.appstore.example/apps");  
               Page.setWebViewClient(new MyWebViewClient());
               
               Page = (WebView) findViewById(R.id.example);          
               Page.getSettings().setJavaScriptEnabled(true);
               
               Page.setOnTouchListener(new View.OnTouchListener()
               {           
                   public boolean onTouch(View v, MotionEvent event)
                   {
                       Log.d(TAG, "Inside onTouch of 3rd WebView !!!!!");
                       touchHandler (v, event);
                       return false;
                   }
               });
               
               Page.loadUrl("http://m.appstore.example/categories");            
               Page.setWebViewClient(new MyWebViewClient());
               
               Page = (WebView) findViewById(R.id.additions);          
               Page.getSettings().setJavaScriptEnabled(true);           
             
               Page.setOnTouchListener(new View.OnTouchListener()
               {           
                   public boolean onTouch(View v, MotionEvent event)
                   {
                	   
                       Log.d(TAG, "Inside onTouch of 4th WebView !!!!!");
                       touchHandler (v, event);
                       return false;
                   }
               });
               
               Page.loadUrl("http://m.appstore.example/myapps");            
               Page.setWebViewClient(new MyWebViewClient());   
              
               // Signals the end of setup, and handleMessage then dismisses the progress dialog.
               handler.sendEmptyMessage(0);                              
            }                    
      };
      
      // post only queues the setup, so the dialog created below is already showing before setup
      // starts and before the dismiss message is sent.
      handler.post(viewart);
      
      //Show the loading animation in the UI  
      pd = ProgressDialog.show(this, "Please wait...", "Retrieving data ...", true); 
    
   }

  private Runnable viewart;

   /**
    * Draws a view into a new ARGB_8888 bitmap sized by its layout params, which must be explicit
    * positive sizes: MATCH_PARENT and WRAP_CONTENT are negative, and createBitmap rejects them.
    * The view is laid out at that size before drawing.
    */
   public static Bitmap loadBitmapFromView(View v) 
   {
    Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width,
    v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
    v.draw(c);
    return b;
               
   }

   /**
    * A release to the right of the press, such as down at 50 and up at 200, shows the previous
    * view with slide_right_in. A release to the left shows the next view with slide_left_in, and
    * an equal x does nothing. Any nonzero horizontal drift counts as a swipe.
    */
   public boolean touchHandler(View view, MotionEvent event)
   {   
       switch (event.getAction())
       {
       
       case MotionEvent.ACTION_DOWN:
        downXValue = event.getX();
        break;
    
       case MotionEvent.ACTION_UP:
        float currentX = event.getX();
        // Handling left to right screen swap. 
        if(downXValue < currentX)
        {
       	 	ViewFlipper vf = (ViewFlipper) findViewById(R.id.artflipper);         	
         	vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
        	vf.showPrevious();
        }
        /* Handling right to left screen swap. */
        if(downXValue > currentX)
        {          	
         	ViewFlipper vf = (ViewFlipper) findViewById(R.id.artflipper);        
         	vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
        	vf.showNext();
        }
 
        break;
       }
       // The callers ignore this value and return false themselves.
       return true;
   }
  
}
