/*
 * Activity that lists recommended apps held in Session.RApps and returns the chosen app's page
 * address to its caller. onCreate builds the list and starts ReadRecommands while a loading dialog
 * shows. The result arrives as a GetRecommandEvent at a listener that is attached only while the
 * activity is resumed. That event refreshes the list, shows a toast when the list is empty, or
 * closes the screen when the event is null. Row icons come from a soft-reference cache or from PNG
 * files on external storage.
 */
package getjar.android.client.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import getjar.android.client.R;
import getjar.android.client.data.RecommandApp;
import getjar.android.client.event.GetRecommandEvent;
import getjar.android.client.global.Constants;
import getjar.android.client.global.EventListener;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Session;
import getjar.android.client.transaction.ReadRecommands;

import java.io.File;
import java.lang.ref.SoftReference;

public class ReadRecommandActivity extends Activity{

	Logger log = new Logger(this);
	
	ListView lv;
	RecommandAppListAdapter mAdapter;
	
	/**
	 * Indeterminate spinner with no title, built for the LOADING dialog id.
	 */
	private Dialog createLoadingDialog()
	{
		return ProgressDialog.show(ReadRecommandActivity.this,
				"",
				"Loading...",
				true);
	}
	
	private void showNoRecommandations()
	{
		Toast.makeText(ReadRecommandActivity.this, 
				getResources().getString(R.string.noRecommandations), 
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == Constants.LOADING)
			return createLoadingDialog();

		return super.onCreateDialog(id);
	}

	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommandlist);
		
		getIntent().getExtras();
		
		lv = (ListView) this.findViewById(R.id.recommandList);
		mAdapter = new RecommandAppListAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(mAppClickListener);
		lv.setOnCreateContextMenuListener(this);
		
		ReadRecommands rr = new ReadRecommands(this);
        rr.execute(); 
		showDialog(Constants.LOADING); 
		
	}
	
	private EventListener<GetRecommandEvent> mGetAppsEventListener = new EventListener<GetRecommandEvent>()
	{
		public boolean onEvent(GetRecommandEvent event)
		{
			// A non-null event removes the spinner, then refreshes the list or shows the
			// empty-list toast. A null event closes the screen without setting a result, so the
			// caller receives a cancel.
			if (event != null)
			{
				removeDialog(Constants.LOADING);
				if (Session.RApps.size() > 0)
					mAdapter.notifyDataSetChanged(); 
				else
					showNoRecommandations();
			}
			else
			{
				removeDialog(Constants.LOADING);
				ReadRecommandActivity.this.finish();
			}
			return false;
		}
	};
	
	private AdapterView.OnItemClickListener mAppClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			// The position indexes Session.RApps directly, the same list the adapter shows. The
			// "url" extra is the key the caller's RECOMMAND handling reads.
			if(Session.RApps.size() > 0)
			{
					Intent msg = new Intent();
					msg.putExtra("url", Session.RApps.get(position).getPage()); 
					setResult(RESULT_OK,msg);
				ReadRecommandActivity.this.finish();
			}
		}
	};
	
	@Override
    protected void onPause()
    {
        super.onPause();
        // Removed here and added again in onResume, so events that arrive while the activity is
        // paused are not seen by this screen.
        Session.getInstance().getEventManager().removeEventListener(mGetAppsEventListener);
    }
	
	@Override
    protected void onResume()
    {
        super.onResume();
        Session.getInstance().getEventManager().addEventListener(mGetAppsEventListener);
    }

	
	/**
	 * Reads Session.RApps on every call instead of keeping a copy, so notifyDataSetChanged is
	 * enough to show new data.
	 */
	private class RecommandAppListAdapter extends BaseAdapter                 
    {
        private class ViewHolder
        {
        	private ImageView mIcon;
            private TextView mName;
            private TextView mDescription;
            private RecommandApp mApp;
        }

        private LayoutInflater mInflater;

        public RecommandAppListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }
        
        public int getCount()
        {
            return Session.RApps.size();
        }

        public RecommandApp getItem(int position)
        {
            return Session.RApps.get(position);
        }

        public Bitmap getBitmap(String picon){
        	Bitmap bm;
        	// The icon string becomes both the cache key and the file name by dropping "/", "."
        	// and ":"; for example, "a/b.c" becomes "abc".
        	picon = picon.replace("/", "");
        	picon = picon.replace(".", "");
        	picon = picon.replace(":", "");
        	//Get the image from the cache or from file
            if(Session.Images.get(picon)!= null && Session.Images.get(picon).get() != null)
            {
            	// The cache holds soft references, so an entry can exist but be cleared. Both
            	// checks above must pass before the bitmap is used.
            	log.debug("Get from cache");
           
            	bm = Session.Images.get(picon).get();
            }
    		else
            {
    			// On a cache miss or a cleared reference, the file is read from external storage
    			// under PICON_LOCATION with a .png suffix.
    			log.debug("Get from file");
            	String filename = Environment.getExternalStorageDirectory()+Constants.PICON_LOCATION+picon+".png";
            	File file = new File(filename);
            	
            	// A key of "null" or a missing file gives no icon, so the row shows an empty
            	// image.
            	if(picon.equals("null") || !file.exists())
            	{
            		return null;
            	}
            	else
            	{
            		
            		bm  = BitmapFactory.decodeFile(filename); 
            		if(bm != null)
                    {
                    	// Only a successful decode is cached. A failed decode returns null and is
                    	// tried again on the next call.
                    	Session.Images.put(picon,new SoftReference<Bitmap>(bm));
                    }
            	}
              
            }
    	
    		return bm;         
        }
        
        public long getItemId(int position)
        {
            // Every row reports id 0. The click listener uses the position instead.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            View v = convertView;

            // A recycled row is reused only if it carries a holder. Otherwise a fresh row is
            // inflated and its child views are looked up once.
            if (v == null || (v != null && v.getTag() == null))
            {
            	//cache Views of this row
                v = mInflater.inflate(R.layout.recommandrow, null);
                
                holder = new ViewHolder();
                holder.mApp = getItem(position);
                holder.mName = (TextView) v.findViewById(R.id.title);
                holder.mDescription = (TextView) v.findViewById(R.id.description);
                holder.mIcon = (ImageView) v.findViewById(R.id.AppIcon);
                
                v.setTag(holder);
            } 
            else
            {
                holder = (ViewHolder) v.getTag();
            }
            
            //Set values of the row
            holder.mName.setText(getItem(position).getName());
            holder.mDescription.setText(getItem(position).getDesc());
            // Text and icon are set on every call, because a reused row still shows its previous
            // app.
            holder.mIcon.setImageBitmap(getBitmap(getItem(position).getIcon()));
            
            v.setTag(holder);

            return v;
        }
    }
	
	
}
