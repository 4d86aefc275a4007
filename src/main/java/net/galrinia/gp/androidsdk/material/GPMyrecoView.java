/*
 * A full-screen list layer that shows the stored mission records from GPPlayStorage, one row per
 * entry, each with its number, a rank image, a title and either a progress bar or a cleared image.
 * The caller constructs the view (which inflates the layout and builds a detail PopupWindow), then
 * calls onPopupCreate to wire the title, the back button and the list to an adapter that reads the
 * storage list on each call. dispatchTouchEvent sees each touch before the rows do, so the
 * ACTION_DOWN x position decides whether the next row click may open the popup. The last clicked
 * row is kept in beforecell and beforeview so that each dismissal can restore that row's
 * background, and onPopupDestroy closes the popup before onFree drops the views and the context.
 */
package net.galrinia.gp.androidsdk.material;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPSimulatorSceneBase;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPMyreco;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
* マイレコ一覧のポップアップレイヤー。
* 
*/
public class GPMyrecoView extends LinearLayout implements GPPopupLayerIF {
	private Context _context;
	
	ListView	bk_lv = null;
	ImageButton	bk_ib = null;
	ImageView	bk_title = null;
	
	MyrecoListAdapter _adapter;
	
	/**
	 * Holds the most recently constructed view for getInstance; the constructor sets it, and
	 * delInstance and resetStaticVar clear it.
	 */
	private static GPMyrecoView instance;
	
	Handler mHandler;
	private GPController _controller;
	
	/**
	 * One popup is built in the constructor and reused for every row; the click handler only moves
	 * or reshows it.
	 */
	PopupWindow popup;
	/**
	 * Screen coordinates of the last ACTION_DOWN, used as the reference point for the vertical
	 * drag test in dispatchTouchEvent.
	 */
	float touchX,touchY;
	TextView poptitle;
	TextView popdetail;
	ImageView popbar;
	LinearLayout poplayout;
	/**
	 * Set on each ACTION_DOWN from the touch's x position and read by the row click handler, which
	 * only opens the popup when it is true.
	 */
	boolean canShowPopup;
	/**
	 * Position of the row whose background is currently highlighted, or -1 when no row is
	 * highlighted; beforeview holds the matching row view.
	 */
	int beforecell;
	View beforeview;

	static {
		resetStaticVar();
	}
	
	/**
	* コンストラクタ。
	* 
	* @param context コンテキスト
	* @param controller コントローラ
	*/
	public GPMyrecoView(Context context,GPController controller) {
		super(context);
		_context = context;
		mHandler = GPActivity.getHandlerInstance();
		instance = this;
		_controller = controller;
		
		
		
		this.setFocusable(true);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mylayer = inflater.inflate(R.layout.gpsdk_myrecolist_view,null,false);
        addView(mylayer);
		
        
        
        setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity)_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sizes here are given against a 750-unit-wide reference and scaled to the real width,
        // e.g. a 1080 px wide screen gives 1080/750 = 1.44.
        float scale = (float)dm.widthPixels / 750f;
        
        popup = new PopupWindow();
        poptitle = new TextView(_context);
        poptitle.setTextColor(Color.WHITE);
        poptitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(12f * scale));
        poptitle.setTypeface(Typeface.DEFAULT_BOLD);
        
        popdetail = new TextView(_context);
        popdetail.setTextColor(Color.WHITE);
        popdetail.setLineSpacing(0, 1.2f);
        popdetail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(10f * scale));
        
        popbar = new ImageView(_context);
        popbar.setImageResource(R.drawable.gpsdk_10_019);
        // The separator bar is 582 units wide, which fits inside the popup's 645-unit width less
        // the 24-unit padding on each side.
        popbar.setLayoutParams( new LinearLayout.LayoutParams((int)(582f*scale),Double.valueOf( 24f*scale).intValue()));

        poplayout = new LinearLayout(_context);
        poplayout.setOrientation(LinearLayout.VERTICAL);
        poplayout.setBackgroundResource(R.drawable.gpsdk_10_020);
        // The popup content width of 645 units is also used in onPopupCreate to center the popup
        // horizontally, so both values must change together.
        LinearLayout.LayoutParams popparams = new LinearLayout.LayoutParams((int)(645f*scale),LinearLayout.LayoutParams.WRAP_CONTENT);
        poplayout.setLayoutParams(popparams);
        poplayout.setPadding(Double.valueOf( 24f*scale).intValue(), Double.valueOf( 12f*scale).intValue(),Double.valueOf( 24f*scale).intValue(),Double.valueOf( 24f*scale).intValue());
        
        poplayout.addView(poptitle);
        poplayout.addView(popbar);
        poplayout.addView(popdetail);
        
        
        popup.setContentView(poplayout);
        popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(false);
        // Any touch that reaches the popup window clears the row highlight and dismisses the
        // popup; returning false lets the popup go on handling the touch as usual.
        popup.setTouchInterceptor(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(beforecell != -1 && beforeview != null){
					ViewHolder holder = (ViewHolder)beforeview.getTag();
					holder.block.setBackgroundResource(R.drawable.gpsdk_10_014);
				}
				beforecell = -1;
				beforeview = null;
				((Activity)_context).runOnUiThread(
						new Runnable(){
							public void run()
							{
								popup.dismiss();
							}
						}
				);
				return false;
			}
		});
        
        // The popup may not open until an ACTION_DOWN lands in the allowed horizontal band.
        canShowPopup = false;
        beforecell = -1;
        beforeview = null;
	}
	
	/**
	* インスタンスを解除。
	*/
	public static void delInstance(){
		if(instance != null){
			instance = null;
		}
	}
	
	/**
	* インスタンスを取得
	* 
	* @return　GPMyrecoViewインスタンス
	*/
	public static GPMyrecoView getInstance(){
		return instance;	
	}
	
	/**
	* ミッション番号からリソース番号の取得
	* 
	* @param missionNo ミッション番号
	* @return リソース番号
	*/
	public static int getMissionNoResource(int missionNo){
		// Mission numbers 1 to 9 each get their own drawable; any other number, including 0 and
		// negatives, falls back to the default drawable.
		int resNo = R.drawable.gpsdk_10_100;
		switch(missionNo){
		// リソースID(1)
		case  1:
			resNo = R.drawable.gpsdk_10_101;
			break;
		// リソースID(2)
		case  2:
			resNo = R.drawable.gpsdk_10_102;
			break;
		// リソースID(3)
		case  3:
			resNo = R.drawable.gpsdk_10_103;
			break;
		case  4:
			resNo = R.drawable.gpsdk_10_104;
			break;
		case  5:
			resNo = R.drawable.gpsdk_10_105;
			break;
		case  6:
			resNo = R.drawable.gpsdk_10_106;
			break;
		case  7:
			resNo = R.drawable.gpsdk_10_107;
			break;
		case  8:
			resNo = R.drawable.gpsdk_10_108;
			break;
		case  9:
			resNo = R.drawable.gpsdk_10_109;
			break;
		default:
			break;
		}
		
		return resNo;
	}
	
	/**
	* ミッションランクからリソース番号の取得
	* 
	* @param rank ミッションランク
	* @return リソース番号
	*/
	public static int getMissionRankResource(String rank){
		// Only "SSS", "S", "A" and "B" get their own images, and any other string gets the
		// default; a null rank throws NullPointerException at the first equals call.
		int resNo = R.drawable.gpsdk_10_114;
		if(rank.equals("SSS"))
		{
			resNo = R.drawable.gpsdk_10_110;
		}else if(rank.equals("S"))
		{
			resNo = R.drawable.gpsdk_10_111;
		}else if(rank.equals("A"))
		{
			resNo = R.drawable.gpsdk_10_112;
		}else if(rank.equals("B"))
		{
			resNo = R.drawable.gpsdk_10_113;
		}
		return resNo;
	}
	
	/**
	 * Builds or refills one list row from the storage entry at the given position, laying out each
	 * child with margins and sizes scaled from the 750-unit reference width.
	 */
	private View getStatusView(int position, View convertView, ViewGroup parent) 
	{
		boolean onCreate = false;

		ViewHolder holder = null;
		// A recycled row is only reused if it carries a ViewHolder tag; otherwise a new row is
		// inflated and its children are looked up once and stored in the tag.
		if (convertView == null || convertView.getTag() == null) {
			onCreate = true;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if(onCreate)
		{
			convertView = ((LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gpsdk_myrecolist_view_row2, null);

			if(holder != null){
				holder.free();
			}
			
			holder = new ViewHolder();
			
			holder.block = (FrameLayout)convertView.findViewById(R.id.myreco2_block);
			holder.no = (TextView)convertView.findViewById(R.id.myreco2_no);
			holder.rank = (ImageView)convertView.findViewById(R.id.myreco2_rank);
			holder.name = (TextView)convertView.findViewById(R.id.myreco2_title);
			holder.detailicon = (ImageView)convertView.findViewById(R.id.myreco2_detailicon);
			holder.stateimg = (ImageView)convertView.findViewById(R.id.myreco2_stateimg);
			holder.statebase = (ImageView)convertView.findViewById(R.id.myreco2_statebase);
			
			convertView.setTag(holder);
		}else{
			// 使い回しのconvertViewはタグのViewHolderを再利用する
			holder = (ViewHolder) convertView.getTag(); 
		}
		// The adapter's getCount bounds position by the same storage list, so this get stays in
		// range as long as the list does not change between the two calls.
		GPMyreco data = GPPlayStorage.getIns().getMyrecoList().get(position);
		
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity)_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = (float)dm.widthPixels / 750f;
        
        // The bitmap is decoded only to read its height, which sets the row height after scaling.
        Bitmap block = BitmapFactory.decodeResource(this.getResources(), R.drawable.gpsdk_10_002);
        
		
		// ブロック
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( (int)(708f*scale) ,(int)(block.getHeight() * scale) );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        holder.block.setLayoutParams(params);
        holder.block.setPadding(0, 0, (int)(10f*scale), 0);
        
        //No
        int no = data.getLookNo();
        holder.no.setText( String.format("%02d",no )  );
        holder.no.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f * scale);
        FrameLayout.LayoutParams noParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        noParams.gravity = Gravity.CENTER_VERTICAL;
        // Centers the number on the 34-unit mark by subtracting half the text size, e.g. at scale
        // 1.44 the margin is 48 px minus half the text size in pixels.
        noParams.leftMargin = (int) ( (34f*scale))-(int)(holder.no.getTextSize()/2f);
        holder.no.setLayoutParams(noParams);
        
        //ランク
        Bitmap rank;
        // The bitmap chosen here only supplies the width and height for the rank view; the image
        // actually shown comes from getMissionRankResource.
        if(data.getRank().equals("SSS"))
        {
        	rank = BitmapFactory.decodeResource(this.getResources(), R.drawable.gpsdk_10_110);
        }else{
        	rank = BitmapFactory.decodeResource(this.getResources(), R.drawable.gpsdk_10_114);
        }
        holder.rank.setImageResource(getMissionRankResource(data.getRank()));
        FrameLayout.LayoutParams rankParams = new FrameLayout.LayoutParams( (int) (rank.getWidth() * scale) , (int) (rank.getHeight() * scale) );
        rankParams.gravity = Gravity.CENTER_VERTICAL;
        // The left margin puts the rank image's center on the 95-unit mark.
        rankParams.leftMargin = (int) ((95* scale)) - ((int)((rank.getWidth()*scale) / 2f));
        holder.rank.setLayoutParams(rankParams);
        
        //名前
        holder.name.setText(data.getTitle());
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER_VERTICAL;
        nameParams.leftMargin = (int) (130f * scale);
        holder.name.setLayoutParams(nameParams);
        
        //詳細
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.gpsdk_10_018);
        // The detail icon is rescaled by hand rather than through layout params, without
        // filtering.
        icon = Bitmap.createScaledBitmap(icon, (int)(icon.getWidth() * scale), (int)(icon.getHeight() * scale), false);
        holder.detailicon.setImageBitmap(icon);
        
        //達成率
        int achievePer = data.getClearState(_controller);
	
        // Rows not yet cleared show a partial bar over a base image, and cleared rows show a
        // single full image with the base hidden.
        if(!data.isClear())
        {
	        Bitmap achieveBar = BitmapFactory.decodeResource(this.getResources(), R.drawable.gpsdk_10_016);
	        // The bar is cropped to the achieved share of its width, e.g. a 200 px bitmap at 35
	        // percent keeps 70 px, then scales to 100 px at scale 1.44; values over 100 are
	        // clamped to the full width.
	        int achieveBarWidth = (int)(((float)achieveBar.getWidth()*(float)achievePer/100f));
	        if(achieveBarWidth > achieveBar.getWidth())achieveBarWidth = achieveBar.getWidth();
	        // Bitmap.createBitmap and createScaledBitmap reject a width of zero, so a zero-width
	        // crop or scaled width hides the bar instead.
	        if(achieveBarWidth != 0){
		        achieveBar = Bitmap.createBitmap(achieveBar, 0, 0, achieveBarWidth,achieveBar.getHeight());
		        if((int)(achieveBar.getWidth() * scale) != 0){
		        achieveBar = Bitmap.createScaledBitmap(achieveBar,
	        			(int)(achieveBar.getWidth()*scale),
	        			(int)(achieveBar.getHeight()*scale), false);
		        holder.stateimg.setImageBitmap(achieveBar);
		        FrameLayout.LayoutParams stateParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		        holder.stateimg.setLayoutParams(stateParams);
		        holder.stateimg.setVisibility(View.VISIBLE);
		        }else{
		        	holder.stateimg.setVisibility(View.GONE);
		        }
	        }else{
	        	holder.stateimg.setVisibility(View.GONE);
	        }
	        holder.statebase.setVisibility(View.VISIBLE);
			holder.statebase.setLayoutParams(new FrameLayout.LayoutParams(
					(int)(104f*scale),
					(int)(45f*scale)));
        }else{
        	// The cleared image replaces any partial bar left on a recycled row, and the size
        	// matches the base image used for uncleared rows.
        	holder.stateimg.setImageResource( R.drawable.gpsdk_10_017);
			FrameLayout.LayoutParams stateParams = new FrameLayout.LayoutParams((int)(104f*scale),(int)(45f*scale));
			holder.stateimg.setLayoutParams(stateParams);
			holder.stateimg.setVisibility(View.VISIBLE);
			holder.statebase.setVisibility(View.GONE);
        }
        
        
		return convertView;
	}

	/**
	* スタティック変数の初期化
	*/
	public static void resetStaticVar(){
		instance = null;
	}
	
	
	/**
	 * The dismiss is posted to the UI thread through the context, so this must run before onFree
	 * clears _context.
	 */
	public void closePopup()
	{
		((Activity)_context).runOnUiThread(
				new Runnable(){
					public void run()
					{
						popup.dismiss();
					}
				}
		);
	}
	/**
	 * Runs before any row gets the event, so canShowPopup is already set for this gesture when the
	 * list fires its item click.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		switch ( e.getAction() ) { 
		case MotionEvent.ACTION_DOWN: {
			touchX = e.getX();
			touchY = e.getY();
			DisplayMetrics dm = new DisplayMetrics();
	        ((Activity)_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	        float scale = (float)dm.widthPixels / 750f;
			// Only a touch that starts between 550 and 650 units across may open the popup, e.g.
			// between 792 and 936 px at scale 1.44; a touch anywhere else dismisses it.
			if(550f * scale < touchX && touchX < 650f * scale)
			{
				canShowPopup = true;
			}else{
				canShowPopup = false;
				((Activity)_context).runOnUiThread(
						new Runnable(){
							public void run()
							{
								popup.dismiss();
							}
						}
				);
			}
			break; 
		}
		case MotionEvent.ACTION_MOVE: {  
			float newY = e.getY();
			// Because && binds tighter than ||, a move more than 50 px above the start always
			// dismisses, while a move more than 50 px below only dismisses when the popup is
			// showing.
			if(touchY - 50f > newY || newY > touchY + 50f && popup.isShowing())
			{
				if(beforecell != -1 && beforeview != null){
					ViewHolder holder = (ViewHolder)beforeview.getTag();
					holder.block.setBackgroundResource(R.drawable.gpsdk_10_014);
				}
				beforecell = -1;
				beforeview = null;
				((Activity)_context).runOnUiThread(
						new Runnable(){
							public void run()
							{
								popup.dismiss();
							}
						}
				);
			}
			break; 
		} 
		case MotionEvent.ACTION_UP: {  
			break; 
		}
		case MotionEvent.ACTION_CANCEL: {  
			canShowPopup = false;
			break; 
		}
		}
		// The event is always passed on, so the list still scrolls and clicks after this
		// bookkeeping.
		return super.dispatchTouchEvent(e);
	}
	
	/**
	* 開放処理
	*/
	public void onFree(){
		// Clears the static instance and drops the view references and the context, so this view
		// must not be touched again afterwards.
		LogUtil.d("onFree", "GPMyrecoView");
		
			delInstance();
			if(bk_lv != null){
				bk_lv.clearDisappearingChildren();
				bk_lv.setDivider(null);
				bk_lv.setOnItemClickListener(null);
				bk_lv.destroyDrawingCache();
				bk_lv = null;
			}
			if(bk_ib != null){
				bk_ib = null;
			}
			if(bk_title != null){
				bk_title = null;
			}
			if(_context != null){
				_context = null;
			}
			destroyDrawingCache();
			removeAllViews();
	}
	
	/**
	 * Must follow the constructor, since the title, button and list are looked up in the layout
	 * the constructor inflated; returns this view as the layer to show.
	 */
	@Override
	public View onPopupCreate(final GPActivity activity){
			final DisplayMetrics dm = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        final float scale = (float)dm.widthPixels / 750f;
			
			// タイトル
			bk_title = (ImageView)findViewById(R.id.myrecolist_title);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(750f*scale), (int)(72f*scale));
			bk_title.setLayoutParams(params);
			// 戻るボタン
			bk_ib = (ImageButton)findViewById(R.id.myrecolist_button);
	        params = new FrameLayout.LayoutParams( (int)(138f*scale),(int)(42f*scale) );
	        params.setMargins( (int) (75f*scale) , (int) (15f*scale),0,0 );
	        bk_ib.setLayoutParams(params);
	        // Swaps the button background on press and release; returning false leaves the click
	        // handling to the OnClickListener.
	        bk_ib.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						bk_ib.setBackgroundResource(R.drawable.back_b);
						break;
					case MotionEvent.ACTION_UP:
						bk_ib.setBackgroundResource(R.drawable.back_a);
						break;
					case MotionEvent.ACTION_CANCEL:
						bk_ib.setBackgroundResource(R.drawable.back_a);
						break;
					}
					return false;
				}
	        });
	        // A back click dismisses the popup, then asks the current scene, which must be a
	        // GPSimulatorSceneBase, to handle it as a back key press.
	        bk_ib.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					activity.runOnUiThread(
							new Runnable(){
								public void run()
								{
									popup.dismiss();
								}
							}
					);
					((GPSimulatorSceneBase)activity.getScene()).onBackKeyDown();
				}
	        });
	        
			//リスト
			bk_lv = (ListView)findViewById(R.id.myrecolist_list);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT , android.view.ViewGroup.LayoutParams.FILL_PARENT);
			params2.gravity = Gravity.CENTER_VERTICAL;
			bk_lv.setLayoutParams(params2);
			bk_lv.setScrollingCacheEnabled(false);
			bk_lv.setBackgroundColor(Color.TRANSPARENT);
			bk_lv.setCacheColorHint(Color.TRANSPARENT);
			
			bk_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
					// The highlight on the previously clicked row is cleared and this row is
					// recorded even when the popup is not allowed, so a later dismissal will not
					// touch a stale row.
					if(beforecell != -1 && beforeview != null){
						ViewHolder holder = (ViewHolder)beforeview.getTag();
						holder.block.setBackgroundResource(R.drawable.gpsdk_10_014);
					}
					
					beforecell = position;
					beforeview = view;
					ViewHolder holder = (ViewHolder)view.getTag();
					if(!canShowPopup)return;
					
					holder.block.setBackgroundResource(R.drawable.gpsdk_10_013);
					GPMyreco data = GPPlayStorage.getIns().getMyrecoList().get(position);
					// Builds the detail text: the entry's detail, then "(now/target)" when it is
					// not cleared and has a positive target count, then a reward line unless the
					// reward is "なし".
					String detailtxt = new String();
					detailtxt += data.getDetail();
					if(!data.isClear() && data.getClearNum(_controller) > 0)
					{
						detailtxt += "(" + data.getNowNum(_controller) + "/" + data.getClearNum(_controller) + ")" ;
					}
					if(!data.getReward().equals("なし"))detailtxt +="\n報酬:" + data.getReward();
					poptitle.setText("No." + data.getLookNo() + "  " + data.getTitle());
					popdetail.setText(detailtxt);
					activity.runOnUiThread(

							new Runnable(){
								public void run()
								{
									
									if(popup.isShowing())
									{
										// Rows in the lower two thirds put the popup near the top
										// at one fifth of the height, others put it at five
										// eighths; e.g. on a 1920 px screen a row at y 900 places
										// it at 384, a row at y 300 at 1200.
										if(dm.heightPixels / 3 < view.getY())
										{
											// The x offset centers the 645-unit popup, e.g. (1080
											// - 928) / 2 = 76 px at scale 1.44; an already showing
											// popup is moved and keeps its current height.
											popup.update((dm.widthPixels - ((int)(645f*scale)))/2,dm.heightPixels/5,(int)(645f*scale),popup.getHeight());
										}
										else
										{
											popup.update((dm.widthPixels - ((int)(645f*scale)))/2,dm.heightPixels * 5 / 8,(int)(645f*scale),popup.getHeight());
										}
									}else{
										if(dm.heightPixels / 3 < view.getY())
										{
											popup.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, (dm.widthPixels - ((int)(645f*scale)))/2,dm.heightPixels/5);
										}else{
											popup.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, (dm.widthPixels - ((int)(645f*scale)))/2,dm.heightPixels*5/8);
										}
									}
								}
							}
					);
				}
			});
			// The adapter reads GPPlayStorage on each call, so the rows reflect the storage list
			// at the time they are drawn.
			_adapter = new MyrecoListAdapter();
			bk_lv.setAdapter(_adapter);
			
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			// An alpha of 179 out of 255 dims whatever is drawn behind the layer to about 70
			// percent.
			setBackgroundColor(Color.argb(179, 0, 0, 0));
		return this;
	}
	
	/**
	 * The popup is closed first because closePopup needs _context, which onFree sets to null.
	 */
	@Override
	public void onPopupDestroy(GPActivity activity){
		closePopup();
		onFree();
	}
	
	/**
	 * Returning true consumes every touch that reaches this layer, so it is not passed on to the
	 * views drawn beneath it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		return true;
	}
	
	// ViewHolder .
	static class ViewHolder {
		/**
		 * Caches one row's child views in the row's tag so that recycled rows skip the
		 * findViewById lookups.
		 */
		FrameLayout block;
		TextView no;
		ImageView rank;
		TextView name;
		ImageView detailicon;
		ImageView stateimg;
		ImageView statebase;
		
		/**
		 * Drops the drawing cache of the row frame and all child references.
		 */
		public void free(){
			if(block != null){
				block.destroyDrawingCache();
				block = null;
			}
			no = null;
			rank = null;
			name = null;
			detailicon = null;
			stateimg = null;
			statebase = null;
		}
	}

	/**
	 * Adapter whose count and items come straight from the storage list, with each row built by
	 * getStatusView.
	 */
	private class MyrecoListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// A null storage list is treated as empty.
			if(GPPlayStorage.getIns().getMyrecoList() != null)
			{
				return GPPlayStorage.getIns().getMyrecoList().size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end give null rather than throwing.
			if (getCount() <= position)
			{
				return null;
			}
			return GPPlayStorage.getIns().getMyrecoList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the entry's getNo value, or 0 when the position is out of range.
			GPMyreco data = (GPMyreco) getItem(position);
			if (data == null)
			{
				return 0;
			}
			return data.getNo();
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getStatusView(position, convertView, parent);
		}
	}
}
