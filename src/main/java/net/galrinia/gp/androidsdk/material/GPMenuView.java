/*
 * A popup menu of image rows. onPopupCreate sizes the title, back button and list against a
 * 750-pixel reference width, wires their listeners, and attaches an adapter. Both the row count
 * and the mapping from list position to menu item depend on two static flags set by
 * resetStaticVar. rowOffset (-1 when myreco is not used) shifts every item up one row, and
 * isOption false skips the option-pack row. Picking a row either replaces the scene's popup with
 * another view or forwards a numeric request code to the scene. One static instance reference is
 * set by the constructor and cleared by onFree, which runs when the popup is destroyed and also
 * drops the view references.
 */
package net.galrinia.gp.androidsdk.material;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPSimulatorSceneBase;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.util.LogUtil;

public class GPMenuView extends LinearLayout implements GPPopupLayerIF {

	/**
	 * Added to each list position before it is matched to a menu constant; resetStaticVar sets it
	 * to -1 or 0.
	 */
	public static int  rowOffset = 0;

	// 種類
	public static final int MENUMAX       = 7;

	// メニュー
	public static final int MYRECO        = 0; /* マイホール */
	public static final int PLAYDATA      = 1; /* 遊技データ */
	public static final int SETTING       = 2; /* 環境設定 */
	public static final int BUYPACHIDL    = 3; /* パチドル購入 */
	public static final int OPTIONPACK    = 4; /* オプションパック */
	public static final int HOWTO         = 5; /* 遊び方 */
	public static final int RESOURCE      = 6; /* データ容量設定 */

	//オプションの購入があるかどうか
	private static boolean isOption = false;

	//アダプタクラス
	private MenuListAdapter _adapter;

    /**
     *  唯一のmaterialViewにアクセス
     */
    private static GPMenuView instance = null;
    /**
     * Only clears the static reference; the view itself is not released here.
     */
    public static void delInstance() {
        if (instance != null) {
            instance = null;
        }
    }
    public static GPMenuView getInstance() {
        return instance;
    }

	ListView	bk_lv = null;
	ImageView	bk_title = null;
	ImageButton	bk_ib = null;

	private Context _context;


	//アダプター
	private class MenuListAdapter extends BaseAdapter {


		public int getCount() {
			// Starts at 7 shifted by rowOffset. It drops one row without an option pack, and one more
			// unless isCDNResourceMode and isLight are both true. Example: Myreco used, no option,
			// no CDN gives 7-1-1=5.
			int count = rowOffset+MENUMAX;	///>メニューの数+１（使う使わない）
			if (isOption == false) { count--; }
			if (GPInfoStorage.isCDNResourceMode == false || GPInfoStorage.isLight == false) { count--; }
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			return getMenuView(position, convertView, parent);
		}
	}

	//リストビューのカスタマイズ
	private View getMenuView(int position, View currentView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;

		//レイアウト画像の読み込み
		if (currentView == null || currentView.getTag()==null)
		{
			//holderがnullでcurrentView(convertView)をnullにすることで
			//条件分岐させる
			currentView = null;

		}
		else
		{
			viewHolder = (ViewHolder)currentView.getTag();
		}

		if (currentView == null)
		{
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			currentView = inflater.inflate(R.layout.gpsdk_menulist_view_row, null);
			
			if (viewHolder != null) {
				viewHolder.free();
			}
			viewHolder = new ViewHolder();

			viewHolder.block = (ImageView)currentView.findViewById(R.id.menu_block);

			//表示サイズ
			DisplayMetrics metrics = new DisplayMetrics();
			// Rows are sized against the width of the scene activity's default display.
			_sbase.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			//基準サイズ
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.gpsdk_09_000a);

	    	// The reference bitmap is decoded only to measure it, and the row is scaled to full
	    	// screen width. Example: a 1080-pixel screen and a 540x120 bitmap give rate 2.0 and a
	    	// 1080x240 block.
	    	float rate = (float)metrics.widthPixels / (float)bm.getWidth();
	    	LayoutParams lparam = new LayoutParams((int)(bm.getWidth() * rate), (int)(bm.getHeight() * rate));
			viewHolder.block.setLayoutParams(lparam);

			currentView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)currentView.getTag();
		}

		// Example: with myreco unused (rowOffset -1) and no option pack, position 0 becomes
		// PLAYDATA, and position 3 becomes 4, then 5 (HOWTO). onItemClick uses the same mapping,
		// so a tap matches the image shown.
		int pos = position;
		pos = pos-rowOffset;
		if (pos >= OPTIONPACK && isOption == false) {
			pos++;
		}

		///>メニューリストの背景と場所とアイコン設定
		switch(pos) {
		case MYRECO:
			//マイホール
			viewHolder.block.setImageResource(R.drawable.gpsdk_09_myreco);
			break;
		case PLAYDATA:
			//遊技データ
			viewHolder.block.setImageResource(R.drawable.gpsdk_09_playdata);
			break;
		case SETTING:
			//環境設定
			viewHolder.block.setImageResource(R.drawable.gpsdk_09_setting);
			break;
		case BUYPACHIDL:
			//パチドル購入
			viewHolder.block.setImageResource(R.drawable.gpsdk_09_buypachidl);
			break;
		case OPTIONPACK:
			//オプションパック
			viewHolder.block.setImageResource(R.drawable.gpsdk_09_optionpack);
			break;
		case HOWTO:
			//遊び方
			viewHolder.block.setImageResource(R.drawable.gpsdk_09_howto);
			break;
		case RESOURCE:
			//データ容量設定
			viewHolder.block.setImageResource(R.drawable.gpsdk_09_008);
			break;
		// Any pos outside 0 to 6 gets a background resource instead of an image.
		default:
			//その他
			viewHolder.block.setBackgroundResource(R.drawable.i_004);
			break;
		}
		return currentView;

	}

	/**
	 *整理用
	 */
	static class ViewHolder {
		ImageView		block;

		/**
		 * Clears the image's drawing cache and drops the reference, so the holder no longer points
		 * at the view.
		 */
		public void free() {
			if (block != null) {
				block.destroyDrawingCache();
				block = null;
			}
		}
	}

	//シミュレータの親
	GPSimulatorSceneBase _sbase;


    //ハンドラー
    Handler mHandler;

	//コンストラクタ
    public GPMenuView(Context context, GPSimulatorSceneBase sbase) {
    	super(context);

    	_context = context;

    	_sbase = sbase;

    	mHandler = GPActivity.getHandlerInstance();

        // Each new menu replaces any earlier static instance.
        instance = this;

        this.setFocusable(true);
    	LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutParams layoutParams;
		// Inflated without a parent; onPopupCreate later finds the title, button and list inside
		// this layout.
		View v = layoutInflater.inflate(R.layout.gpsdk_menulist_view, null, false);

	    this.addView(v);
	    this.setOrientation(LinearLayout.VERTICAL);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);
    }

    /**
     * Also clears the static instance. It must run again before a new adapter is built for changed
     * GPInfoStorage settings to take effect. Both "0x0" and "0x00" mean no option pack.
     */
    public static void resetStaticVar() {
        instance = null;

    	// Myreco利用可否
        if(GPInfoStorage.isUseMyreco == false){
        	rowOffset = -1;
        } else {
        	rowOffset = 0;
        }

        if (GPInfoStorage.optionPackMax.equals("0x0") || GPInfoStorage.optionPackMax.equals("0x00")){
        	isOption = false;
        } else {
        	isOption = true;
        }
    }

    static {
    	// Runs once when the class loads, before any adapter reads rowOffset or isOption.
    	resetStaticVar();
    }

    /**
     * The static instance is cleared first, then the list listener and the view references, and
     * finally all child views are removed.
     */
    public void onFree() {
        LogUtil.d("onFree", "GPMenuView");

    	//ダイアログを消す前に動作を消す.
    	delInstance();

        if(bk_lv !=null){
        	bk_lv.clearDisappearingChildren();
        	bk_lv.setDivider(null);
        	bk_lv.setOnItemClickListener(null);
        	bk_lv.destroyDrawingCache();
        	bk_lv = null;
        }

        if (bk_ib != null) {
        	bk_ib = null;
        }

    	if (bk_title != null) {
    		bk_title = null;
    	}

        if (_context != null) {
        	_context = null;
        }

        this.destroyDrawingCache();
        this.removeAllViews();
    }

    @Override
    public View onPopupCreate(final GPActivity activity) {
    	float rate;
    	//表示サイズ（基準幅750）
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: on a 1080-pixel-wide display, rate is 1.44, the title is 1080x103, and the back
		// button is 198x60 with margins 108 and 21.
		rate = (float)metrics.widthPixels / 750.0F;
        FrameLayout.LayoutParams layoutParams;

        //titleの設定
        bk_title  = (ImageView) this.findViewById(R.id.menulist_title);
        layoutParams = new FrameLayout.LayoutParams((int)(750.0F * rate),(int)(72 * rate));
        bk_title.setLayoutParams(layoutParams);

        //戻るボタンの設定
        bk_ib  = (ImageButton) this.findViewById(R.id.menulist_button);
		MarginLayoutParams marginParams = new FrameLayout.LayoutParams((int)( 138 *rate),(int)( 42 *rate));
		marginParams.setMargins((int)(75 * rate),(int)(15 * rate),0,0);
        bk_ib.setLayoutParams(marginParams);

        // Swaps the pressed and released backgrounds and returns false, so the click listener
        // below still fires.
        bk_ib.setOnTouchListener(new View.OnTouchListener() {

			@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                	bk_ib.setBackgroundResource(R.drawable.back_b);
	                    break;
	                case MotionEvent.ACTION_UP:
	                	bk_ib.setBackgroundResource(R.drawable.back_a);
	                    break;
	                case MotionEvent.ACTION_CANCEL:
	                	bk_ib.setBackgroundResource(R.drawable.back_a);
	                default:
	                    break;
	                }
					return false;
				}
        });
        // The back button runs the same scene back action as the key.
        bk_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GPSimulatorSceneBase)activity.getScene()).onBackKeyDown();
			}
        });


        ///>リストビューの設定
        bk_lv = (ListView) this.findViewById(R.id.menulist_list);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.MATCH_PARENT
        		);
        lp.gravity = Gravity.CENTER_VERTICAL;
        bk_lv.setLayoutParams(lp);
        bk_lv.setScrollingCacheEnabled(false);	///>スクロール時に描写キャッシュを有効にしない
        bk_lv.setBackgroundColor(0x00000000);	///>背景色を透明に変更
		bk_lv.setCacheColorHint(0x00000000);	///>スクロール時キャッシュ処理の色を透明に変更

        /**
         * List Item touch listener
         */
        bk_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            /**
             * Click listener event
             */
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
/*---------------------------------------------------------------------------------*/
///>要素のタップ

            	///>要素のタップ判定
            	int pos = position;
            	// Same offset and option-pack adjustment as getMenuView, so each tapped row runs
            	// the item its image shows.
            	pos = pos-rowOffset;

            	///>オプション購入していないならしたへ
            	if (pos >= OPTIONPACK && isOption == false) {
            		pos++;
            	}

            	switch (pos) {
            	case MYRECO:
            		//マイホール
					_sbase.onMenuCloseBySelected(); 	///>メニューを閉じる前にボタンをfalseへ変更

					_sbase.closePopup();
					_sbase.openPopup(new GPMyrecoView(_sbase.getActivity(), _sbase.getActivity().getController()));
					break;
              	case PLAYDATA:
            		//遊技データ
					_sbase.onMenuCloseBySelected(); 	///>メニューを閉じる前にボタンをfalseへ変更

					_sbase.closePopup();
					_sbase.openPopup(new GPInfoView(_sbase.getActivity()));
 					break;
               	case SETTING:
				{
					//環境設定
					_sbase.onMenuCloseBySelected(); 	///>メニューを閉じる前にボタンをfalseへ変更

					_sbase.closePopup();
					_sbase.openPopup(new GPSettingNewView(_sbase.getActivity()));
					break;
				}
              	case BUYPACHIDL:
            		///>パチドル購入
              		_sbase.popUpRequest(6);
            		break;
              	case OPTIONPACK:
            		///>オプションパック購入
              		_sbase.popUpRequest(7);
            		break;
              	case HOWTO:
            		///>遊び方
              		_sbase.popUpRequest(8);
            		break;
              	case RESOURCE:
            		//データ容量設定
              		_sbase.popUpRequest(10);
            		break;
            	default:
            		break;
            	}
            }
        });

/*---------------------------------------------------------------------------------*/
///>アダプター作る
        _adapter = new MenuListAdapter();

        bk_lv.setAdapter(_adapter);

        LayoutParams menuParams;
        menuParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(menuParams);
        // A mostly opaque black backdrop (alpha 0xB3, about 70%) behind the menu.
        this.setBackgroundColor(0xB3000000);

        return this;
	}

	@Override
	public void onPopupDestroy(GPActivity activity) {
		// Destroying the popup releases the views through onFree.
		onFree();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed (true is returned), but only ACTION_UP acts. A touch released on
		// this view rather than on a child runs the scene's back action.
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
            _sbase.onBackKeyDown();

			break;
		case MotionEvent.ACTION_DOWN:
			//何もしない
			break;

		case MotionEvent.ACTION_CANCEL:
			//何もしない
			break;
		}
		return true;
	}

}
