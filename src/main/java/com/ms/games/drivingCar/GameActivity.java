/*
 * Runs a one-screen endless driving game: the player's car steers within a band while the road,
 * three traffic cars, three coins and three time pickups scroll down past it, with a countdown
 * clock, music, sound effects, a saved high score, Play Games sign-in with a leaderboard, and ads.
 * onCreate loads views, audio and fonts once and sizes views through DpToPx. START resets a round
 * and starts two Handler loops: MOVE reposts itself every 10 ms for movement and collisions, and
 * TIMER ticks the clock each second. A crash or the clock reaching zero posts STOP after 3
 * seconds, which shows the result section, saves and submits the high score and loads an
 * interstitial. game_paused is shared by btn_play, onPause and onResume; while it is set, both
 * loops keep reposting but skip their work.
 */
package com.ms.games.drivingCar;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameActivity extends BaseGameActivity  { 
	
	/**
	 * road0 to road2 are three road tiles stacked vertically that MOVE recycles to scroll without
	 * end; explode is parked off screen until a crash moves it over the hero.
	 */
	ImageView hero,road0,road1,road2,explode;
	AnimationDrawable anim_explode;
    SharedPreferences sp;
    SharedPreferences.Editor ed;
    MediaPlayer mp;
    SoundPool sndpool;
    /**
     * Sample ids returned by sndpool.load and passed to sndpool.play; every play call first checks
     * that "mute" is off and the activity is in the foreground.
     */
    int snd_result,snd_explode,snd_coin,snd_time,snd_go,snd_time_up,snd_game_over;
    AdView adMob_smart;
    InterstitialAd adMob_interstitial;
    /**
     * Pixels per MOVE tick: speed_x shifts the hero sideways, and speed_y is added to the y of the
     * road tiles, coins and time pickups on each tick.
     */
    float speed_x,speed_y;
    /**
     * t is the seconds left on the clock; the screen sizes are read in START and used by the
     * random_* placement methods.
     */
    int screen_width,screen_height,score,t;
    /**
     * show_leaderboard records that the leaderboard button asked for the board, so
     * onSignInSucceeded opens it once a connection exists.
     */
    boolean game_paused,show_leaderboard;
    final Handler h = new Handler();
    /**
     * cars, times, coins and cars_speed are parallel lists indexed 0 to 2, one slot per lane;
     * cars_speed.get(i) is the speed of car i.
     */
    final List<ImageView> cars = new ArrayList<ImageView>();
    final List<ImageView> times = new ArrayList<ImageView>();
    final List<ImageView> coins = new ArrayList<ImageView>();
    final List<Float> cars_speed = new ArrayList<Float>();
    boolean isForeground = true;
    /**
     * Tracks which of main, game or result is visible, for onBackPressed and for the decision to
     * show a loaded interstitial.
     */
    int current_section = R.id.main;
    
    //balance 
    final float max_speed = 8;
    final float max_turn = 1;
    final float max_rotation = 3;
    /**
     * Seconds added to t when a time pickup is collected.
     */
    final int added_time = 10;
    
    //ad
    final boolean show_admob_smart = true;
    final boolean show_admob_interstitial = true;	
	
   
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        sp = PreferenceManager.getDefaultSharedPreferences(GameActivity.this);
        ed = sp.edit();
        add_admob_smart();

        hero = findViewById(R.id.hero);
        road0 = findViewById(R.id.road0);
        road1 = findViewById(R.id.road1);
        road2 = findViewById(R.id.road2);
        explode = findViewById(R.id.explode);
        
	    // The music starts at volume zero, and is raised to 0.2 only after the saved "mute" flag
	    // is checked, so a muted player never hears it.
	    mp = new MediaPlayer();
	    
        try {
	        AssetFileDescriptor descriptor = getAssets().openFd("snd_bg.mp3");
		    mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		    descriptor.close();
		    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    mp.setLooping(true);
		    mp.setVolume(0, 0);
		    mp.prepare();
		    mp.start();
        } catch (Exception e) {}
        
      //make sound on/off
    	if (sp.getBoolean("mute",false)==true){
    		((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));}
    	else{
    		mp.setVolume(0.2f, 0.2f);
    	}
    	
    	// At most three samples play at once; a crash plays two of them together.
    	sndpool = new SoundPool(3,AudioManager.STREAM_MUSIC,0);
    	
    	try {
    		snd_result = sndpool.load(getAssets().openFd("snd_result.mp3"),1);
    		snd_explode = sndpool.load(getAssets().openFd("snd_explode.mp3"),1);
    		snd_coin = sndpool.load(getAssets().openFd("snd_coin.mp3"),1);
    		snd_time = sndpool.load(getAssets().openFd("snd_time.mp3"),1);
    		snd_time_up = sndpool.load(getAssets().openFd("snd_time_up.mp3"),1);
    		snd_game_over = sndpool.load(getAssets().openFd("snd_game_over.mp3"),1);
    		snd_go = sndpool.load(getAssets().openFd("snd_go.mp3"),1);
    	} catch (IOException e) {}
    	
        // Immersive mode is applied again whenever the system bars reappear.
        findViewById(R.id.all).setOnSystemUiVisibilityChangeListener(
          		new View.OnSystemUiVisibilityChangeListener() {
          		    public void onSystemUiVisibilityChange(int visibility) {
          		    	hide_navigation_bar();
          		}});
        
        cars.add(findViewById(R.id.car0));
        cars.add(findViewById(R.id.car1));
        cars.add(findViewById(R.id.car2));
        // Placeholder speeds, so that cars_speed.set(i) in random_car has a slot to replace.
        cars_speed.add(0f);
        cars_speed.add(0f);
        cars_speed.add(0f);
        
        times.add(findViewById(R.id.time0));
        times.add(findViewById(R.id.time1));
        times.add(findViewById(R.id.time2));
        
        coins.add(findViewById(R.id.coin0));
        coins.add(findViewById(R.id.coin1));
        coins.add(findViewById(R.id.coin2));
        
        // The explosion animation starts here and is restarted with stop and start on each crash.
        anim_explode = (AnimationDrawable) getResources().getDrawable(R.drawable.explode);
        explode.setImageDrawable(anim_explode);
        anim_explode.start();  
        
        Typeface font = Typeface.createFromAsset(getAssets(), "CooperBlack.otf");
        ((TextView)findViewById(R.id.txt_result)).setTypeface(font);
        ((TextView)findViewById(R.id.txt_high_result)).setTypeface(font);
        ((TextView)findViewById(R.id.txt_time)).setTypeface(font);
        ((TextView)findViewById(R.id.mess)).setTypeface(font);  
        
        SCALE();
     }
    
    /**
     * Sets sizes, margins and text sizes in DpToPx units, so the layout scales with the longer
     * screen side instead of screen density.
     */
    void SCALE(){
        
    	//buttons
    	FrameLayout.LayoutParams l = (FrameLayout.LayoutParams)findViewById(R.id.btn_play).getLayoutParams();	
        l.width = (int)DpToPx(50);
        l.height = (int)DpToPx(50);	
        l.setMargins(0, (int)DpToPx(7), (int)DpToPx(7), 0);
        findViewById(R.id.btn_play).setLayoutParams(l);
    	
        //sizes
        findViewById(R.id.road_back).getLayoutParams().width = (int)DpToPx(498);
        road0.getLayoutParams().width = (int)DpToPx(498);
        road0.getLayoutParams().height = (int)DpToPx(340);
        road1.getLayoutParams().width = (int)DpToPx(498);
        road1.getLayoutParams().height = (int)DpToPx(340);
        road2.getLayoutParams().width = (int)DpToPx(498);
        road2.getLayoutParams().height = (int)DpToPx(340);    
        findViewById(R.id.hero).getLayoutParams().width = (int)DpToPx(32);
        findViewById(R.id.hero).getLayoutParams().height = (int)DpToPx(55);
        findViewById(R.id.car0).getLayoutParams().width = (int)DpToPx(32);
        findViewById(R.id.car0).getLayoutParams().height = (int)DpToPx(70);
        findViewById(R.id.car1).getLayoutParams().width = (int)DpToPx(32);
        findViewById(R.id.car1).getLayoutParams().height = (int)DpToPx(70);
        findViewById(R.id.car2).getLayoutParams().width = (int)DpToPx(32);
        findViewById(R.id.car2).getLayoutParams().height = (int)DpToPx(70);
        findViewById(R.id.explode).getLayoutParams().width = (int)DpToPx(150);
        findViewById(R.id.explode).getLayoutParams().height = (int)DpToPx(150);
        findViewById(R.id.coin0).getLayoutParams().width = (int)DpToPx(20);
        findViewById(R.id.coin0).getLayoutParams().height = (int)DpToPx(24);
        findViewById(R.id.coin1).getLayoutParams().width = (int)DpToPx(20);
        findViewById(R.id.coin1).getLayoutParams().height = (int)DpToPx(24);
        findViewById(R.id.coin2).getLayoutParams().width = (int)DpToPx(20);
        findViewById(R.id.coin2).getLayoutParams().height = (int)DpToPx(24);
        findViewById(R.id.time0).getLayoutParams().width = (int)DpToPx(20);
        findViewById(R.id.time0).getLayoutParams().height = (int)DpToPx(24);
        findViewById(R.id.time1).getLayoutParams().width = (int)DpToPx(20);
        findViewById(R.id.time1).getLayoutParams().height = (int)DpToPx(24);
        findViewById(R.id.time2).getLayoutParams().width = (int)DpToPx(20);
        findViewById(R.id.time2).getLayoutParams().height = (int)DpToPx(24);
        findViewById(R.id.arrow_left).getLayoutParams().width = (int)DpToPx(80);
        findViewById(R.id.arrow_left).getLayoutParams().height = (int)DpToPx(80);
        findViewById(R.id.arrow_right).getLayoutParams().width = (int)DpToPx(80);
        findViewById(R.id.arrow_right).getLayoutParams().height = (int)DpToPx(80); 
        findViewById(R.id.arrow_break).getLayoutParams().width = (int)DpToPx(80);
        findViewById(R.id.arrow_break).getLayoutParams().height = (int)DpToPx(80);
        
        //text sizes
        ((TextView)findViewById(R.id.txt_time)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(24));
        FrameLayout.LayoutParams l1 = (FrameLayout.LayoutParams)findViewById(R.id.txt_time).getLayoutParams();	
    	l1.setMargins((int)DpToPx(7), 0, 0, 0);
    	findViewById(R.id.txt_time).setLayoutParams(l1);
    	((TextView)findViewById(R.id.mess)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(30));
    	((TextView)findViewById(R.id.btn_sign)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(28));
    	((TextView)findViewById(R.id.btn_leaderboard)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(28));
    	((TextView)findViewById(R.id.btn_sound)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(18));
    	((TextView)findViewById(R.id.btn_start)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(26));
    	((TextView)findViewById(R.id.btn_exit)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(18));
    	((TextView)findViewById(R.id.btn_home)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(28));
    	((TextView)findViewById(R.id.btn_start2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(28));
    	((TextView)findViewById(R.id.txt_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(40));
    	((TextView)findViewById(R.id.txt_high_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DpToPx(20));

    }
    
	/**
	 * Dispatches taps by view id.
	 */
	public void onClick(View v){
		switch (v.getId()) {
    	 case R.id.btn_play:
    		 // Checked means the round runs; MOVE and TIMER read game_paused on their next tick.
    		 if(((ToggleButton) v).isChecked()){
    			 game_paused = false;
        	}else{
        	     game_paused = true;
        	}    	       	 
    	 break;
    	 case R.id.btn_sign:
   	        // After signOut, onSignInFailed is called directly to reset the button label and drop
   	        // any pending leaderboard request.
   	        if (getApiClient().isConnected()){
   	        	signOut();
				onSignInFailed();
   	        } else {
   	        	beginUserInitiatedSignIn();        
   	        }  
    	 break;
    	 case R.id.btn_leaderboard:
    		 // The flag is set before signing in, so the board opens in onSignInSucceeded either
    		 // right away or after the connection completes.
    		 show_leaderboard=true;
    		 if (getApiClient().isConnected()){
					onSignInSucceeded();
	        } else {
	        	beginUserInitiatedSignIn();    
	        }
    	 break;
    	 case R.id.btn_sound:
   	        // Flips the saved mute flag and updates the music volume and the button label to
   	        // match; commit writes the preference at once.
   	        if (sp.getBoolean("mute",false)==true){
        		ed.putBoolean("mute", false);
        		mp.setVolume(0.2f, 0.2f);
        		((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_mute));
        	}
        	else{
        	     ed.putBoolean("mute", true);
        	     mp.setVolume(0,0);
          		((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
        	}
        	ed.commit();
    	 break;
    	 case R.id.btn_start:
    	 // Both start buttons begin a new round.
    	 case R.id.btn_start2:
    		  START();
    	 break;	
    	 case R.id.btn_exit:
    		  finish();
    	 break;
    	 case R.id.result:
    		 show_section(R.id.main);
    	 break;
    	 case R.id.btn_home:
    		 show_section(R.id.main);
    	 break;
    	}}

    
    @Override
    public void onBackPressed() {
    	// Leaving the game section stops both loops, any pending STOP and the controls fade, so
    	// nothing runs behind the menu.
    	switch (current_section){
		case R.id.main: 
			super.onBackPressed();
		break;
		case R.id.game: 
			show_section(R.id.main);
			h.removeCallbacks(MOVE);
    		h.removeCallbacks(STOP);
    		h.removeCallbacks(TIMER);
    		anim_controls.cancel();
		break;
		case R.id.result: 
			show_section(R.id.main);
		break;
    	}

    }
    
    /**
     * Hides all three sections, then shows the requested one.
     */
    void show_section(int section){
    	current_section = section;
    	findViewById(R.id.main).setVisibility(View.GONE);
    	findViewById(R.id.game).setVisibility(View.GONE);
    	findViewById(R.id.result).setVisibility(View.GONE);
    	findViewById(current_section).setVisibility(View.VISIBLE);
    }
    
    /**
     * Created in each START; the cancel calls in onBackPressed and STOP rely on a round having
     * started first.
     */
    ObjectAnimator anim_controls;
    void START(){
    	show_section(R.id.game);
    	findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
    	((ToggleButton) findViewById(R.id.btn_play)).setChecked(true);
    	score=0;
    	speed_x = 0;
    	speed_y = 0;
    	// A round starts with 20 seconds on the clock.
    	t = 20;
    	game_paused = false;
    	findViewById(R.id.controls).setAlpha(1.0f);
    	((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));
    	hero.setVisibility(View.VISIBLE);
    	// The explosion view is moved 1000 units up and left, out of sight.
    	explode.setX(-DpToPx(1000)); explode.setY(-DpToPx(1000));
    	findViewById(R.id.mess).setVisibility(View.GONE);
    	
    	// Sizes are read here because the layout already exists when START runs from a button. The
    	// game section was gone until now, so it is laid out at once before its views' sizes are read.
    	View all = findViewById(R.id.all);
    	all.measure(View.MeasureSpec.makeMeasureSpec(all.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(all.getHeight(), View.MeasureSpec.EXACTLY));
    	all.layout(all.getLeft(), all.getTop(), all.getRight(), all.getBottom());
    	screen_width = all.getWidth();
    	screen_height = all.getHeight();
    	
    	// Coins, time pickups and cars sit in three lanes: the centre and 52 units either side.
    	// With a 1920 px longer side, 52 units is about 185 px, so a 20-unit (about 71 px) coin in
    	// the left lane of a 1920 px wide screen sits at 960 − 35.6 − 184.9 ≈ 739.5.
    	findViewById(R.id.coin0).setX((screen_width*0.5f)-(findViewById(R.id.coin0).getWidth()*0.5f)-DpToPx(52));
    	findViewById(R.id.coin1).setX((screen_width*0.5f)-(findViewById(R.id.coin1).getWidth()*0.5f));
    	findViewById(R.id.coin2).setX((screen_width*0.5f)-(findViewById(R.id.coin2).getWidth()*0.5f)+DpToPx(52));
    	findViewById(R.id.time0).setX((screen_width*0.5f)-(findViewById(R.id.time0).getWidth()*0.5f)-DpToPx(52));
    	findViewById(R.id.time1).setX((screen_width*0.5f)-(findViewById(R.id.time1).getWidth()*0.5f));
    	findViewById(R.id.time2).setX((screen_width*0.5f)-(findViewById(R.id.time2).getWidth()*0.5f)+DpToPx(52));
    	findViewById(R.id.car0).setX((screen_width*0.5f)-(findViewById(R.id.car0).getWidth()*0.5f)-DpToPx(52));
    	findViewById(R.id.car1).setX((screen_width*0.5f)-(findViewById(R.id.car1).getWidth()*0.5f));
    	findViewById(R.id.car2).setX((screen_width*0.5f)-(findViewById(R.id.car2).getWidth()*0.5f)+DpToPx(52));
    	
    	// road0 rests on the screen's bottom edge, and road1 and road2 are stacked directly above
    	// it with no gap.
    	road0.setY(screen_height-road0.getHeight());
    	road1.setY(road0.getY()-road1.getHeight());
		road2.setY(road1.getY()-road2.getHeight());
		
		hero.setX((screen_width-hero.getWidth())/2);
		// The hero starts centred, 160 units above the bottom.
		hero.setY(screen_height - DpToPx(160));
		hero.setRotation(0);
		
    	// The control hints fade to transparent over 1 second, starting 3 seconds into the round.
    	anim_controls = ObjectAnimator.ofFloat(findViewById(R.id.controls), "alpha", 0.0f);
    	anim_controls.setStartDelay(3000);
    	anim_controls.setDuration(1000);
    	anim_controls.start();
    	
    	// The random_* methods place items using screen_height, so they must run after it is read
    	// above.
    	for (int i=0;i<3;i++){
			random_car(i);
			random_time(i);
			random_coin(i);
		}  
    	
    	if (sp.getBoolean("mute",false)==false && isForeground==true){
    		sndpool.play(snd_go,0.5f,0.5f,0,0,1.0f);
    	}
    	
    	// TIMER first fires after one second; MOVE runs now and then keeps reposting itself.
    	h.postDelayed(TIMER,1000);
    	MOVE.run(); 	
    }
    
    /**
     * One physics tick: move traffic and pickups, recycle those that left the screen, test hits,
     * then update the hero's speed, position and tilt and scroll the road. While paused, the tick
     * does nothing but repost.
     */
    Runnable MOVE = new Runnable() {		
		@Override
		public void run() {
			if(!game_paused){
				
			
			// The hero's hitbox is 5 units smaller than its image on every side.
			RectF hero_rect = new RectF(hero.getX() + DpToPx(5),hero.getY() + DpToPx(5),
					hero.getX() + hero.getWidth() - DpToPx(5),
					hero.getY() + hero.getHeight() - DpToPx(5));
			
			for (int i=0;i<3;i++){
				//cars move
				cars.get(i).setY(cars.get(i).getY()+speed_y-cars_speed.get(i));
				times.get(i).setY(times.get(i).getY()+speed_y);
				coins.get(i).setY(coins.get(i).getY()+speed_y);
				
				//move out screen
				if(coins.get(i).getY()>screen_height+DpToPx(50)){random_coin(i);}
				if(times.get(i).getY()>screen_height+DpToPx(50)){random_time(i);}
				if(cars.get(i).getY()>screen_height+DpToPx(100) || cars.get(i).getY()<-screen_height * 1.5){	
					random_car(i);}
				
				// Hits are tested only while the hero is shown, so after a crash nothing more can
				// be collected or hit.
				if(hero.getVisibility() == View.VISIBLE){
					//crash
					if(cars.get(i).getVisibility() == View.VISIBLE){
						// Car hitboxes are inset by only 1 unit, close to the car image.
						RectF r2 = new RectF(cars.get(i).getX() + DpToPx(1),cars.get(i).getY() + DpToPx(1),
								cars.get(i).getX() + cars.get(i).getWidth() - DpToPx(1),
								cars.get(i).getY() + cars.get(i).getHeight() - DpToPx(1));
						// RectF.intersects() leaves hero_rect whole, so every check in the tick
						// tests the full hitbox.
						if (RectF.intersects(hero_rect, r2)){							
							hero.setVisibility(View.GONE);
							findViewById(R.id.btn_play).setVisibility(View.GONE);
							explode.setX(hero.getX() - ((explode.getWidth()-hero.getWidth()) / 2));
							explode.setY(hero.getY() - ((explode.getHeight()-hero.getHeight()) / 2));
							anim_explode.stop();
							anim_explode.start();
							if (sp.getBoolean("mute",false)==false && isForeground==true){
								sndpool.play(snd_explode,1f,1f,0,0,1.0f);
					    		sndpool.play(snd_game_over,1f,1f,0,0,1.0f);
					    	}
							((TextView)findViewById(R.id.mess)).setText(R.string.game_over);
							findViewById(R.id.mess).setVisibility(View.VISIBLE);
							h.removeCallbacks(TIMER);
							// MOVE keeps running after a crash, so the scene coasts to a stop
							// while STOP waits 3 seconds; the clock is stopped so it cannot also
							// end the round.
							h.postDelayed(STOP, 3000);
							// Leaves the lane loop for this tick, so lanes with a higher index are
							// not moved or tested on this tick.
							break;
						}
					}
					
					//time
					if(times.get(i).getVisibility() == View.VISIBLE){	
						RectF r2 = new RectF(times.get(i).getX() + DpToPx(3),times.get(i).getY() + DpToPx(3),
								times.get(i).getX() + times.get(i).getWidth() - DpToPx(3),
								times.get(i).getY() + times.get(i).getHeight() - DpToPx(3));
						if (RectF.intersects(hero_rect, r2)){
							// Hiding the pickup stops it from being collected twice; random_time
							// shows it again when it is recycled.
							times.get(i).setVisibility(View.GONE);
							t+=added_time;
							((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));
							if (sp.getBoolean("mute",false)==false && isForeground==true){
					    		sndpool.play(snd_time,0.5f,0.5f,0,0,1.0f);
					    	}
						}
					}
					
					//coin
					if(coins.get(i).getVisibility() == View.VISIBLE){
						RectF r2 = new RectF(coins.get(i).getX() + DpToPx(3),coins.get(i).getY() + DpToPx(3),
								coins.get(i).getX() + coins.get(i).getWidth() - DpToPx(3),
								coins.get(i).getY() + coins.get(i).getHeight() - DpToPx(3));
						if (RectF.intersects(hero_rect, r2)){
							coins.get(i).setVisibility(View.GONE);
							// Each coin is worth 5 points.
							score+=5;
							if (sp.getBoolean("mute",false)==false && isForeground==true){
					    		sndpool.play(snd_coin,0.3f,0.3f,0,0,1.0f);
					    	}
						}
					}
					}
				
			}
			
			//left,right keys pressed
			if(findViewById(R.id.btn_left).isPressed()){
				// The steering cap is (speed_y / DpToPx(8)) × DpToPx(1), so a stopped car cannot steer
				// and the cap grows with speed to DpToPx(1) at top speed. Math.max also pulls speed_x
				// back to the cap when braking lowers it.
				speed_x = Math.max(speed_x - DpToPx(0.5f), (speed_y/DpToPx(max_speed))*-DpToPx(max_turn));
			}else if(findViewById(R.id.btn_right).isPressed()){
				// Mirror of the left case: speed_x rises by 0.5 units per tick up to the positive
				// speed-dependent cap.
				speed_x = Math.min(speed_x + DpToPx(0.5f), (speed_y/DpToPx(max_speed))*DpToPx(max_turn));
			}else if(speed_x != 0){
				// With no key pressed, sideways speed loses 30% per tick, for example 1.0, 0.7,
				// 0.49, until the check below sets it to zero.
				speed_x *=0.7;
			}
			
			//break key pressed
			if(findViewById(R.id.btn_break).isPressed() || hero.getVisibility()==View.GONE){
				// Braking, or a crashed hero, removes 5% of forward speed per tick.
				speed_y *=0.95;
			}else{
				// Otherwise forward speed grows by 0.2 px per tick up to DpToPx(8). With a 1920 px
				// longer side the cap is about 28.4 px, reached after about 142 ticks from a
				// standstill.
				speed_y = (float)Math.min(speed_y + 0.2 , DpToPx(max_speed));	
			}
			
			//hero movement
			hero.setX(hero.getX() + speed_x);	
			// The hero is kept within 75 units either side of the screen centre; hitting either
			// edge halves its sideways speed.
			if(hero.getX()<screen_width/2-DpToPx(75)){hero.setX(screen_width/2-DpToPx(75));speed_x*=0.5f;}
			// The hero's width is subtracted so that its right edge, not its left, stops at the
			// bound.
			if(hero.getX()>screen_width/2-hero.getWidth()+DpToPx(75)){hero.setX(screen_width/2-hero.getWidth()+DpToPx(75));speed_x*=0.5f;}
			
			//reset values to zero
			if(Math.abs(speed_y)<0.1) speed_y=0;
			if(Math.abs(speed_x)<0.1) speed_x=0;
			
			// Tilt is proportional to sideways speed: at speed_x equal to DpToPx(max_turn), the
			// hero turns 3 degrees.
			hero.setRotation((speed_x*max_rotation)/DpToPx(max_turn)); 
			
			road0.setY(road0.getY()+speed_y);
			road1.setY(road1.getY()+speed_y);
			road2.setY(road2.getY()+speed_y);
			
			// A tile whose top passes the bottom edge moves above the current top tile, in the
			// cycle road0 above road2, road1 above road0, road2 above road1, which keeps the three
			// stacked without gaps.
			if(road0.getY()>screen_height){road0.setY(road2.getY()-road0.getHeight());}
			if(road1.getY()>screen_height){road1.setY(road0.getY()-road1.getHeight());}
			if(road2.getY()>screen_height){road2.setY(road1.getY()-road2.getHeight());}
			
			}
			// Reposts even while paused; the loop ends only when the callback is removed, as
			// onBackPressed, STOP, TIMER at zero and onDestroy do.
			h.postDelayed(MOVE,10);
						 
		}
    };
	
    Runnable TIMER = new Runnable() {		
		@Override
		public void run() {
			
				// Pausing freezes the clock, but TIMER still reposts itself below.
				if(!game_paused){
					t--;
					((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));					
					if(t == 0){
						h.removeCallbacks(TIMER);
						// Unlike a crash, running out of time stops MOVE as well, so the scene
						// freezes while STOP waits 3 seconds.
						h.removeCallbacks(MOVE);
						findViewById(R.id.btn_play).setVisibility(View.GONE);
						((TextView)findViewById(R.id.mess)).setText(R.string.time);
						findViewById(R.id.mess).setVisibility(View.VISIBLE);
						if (sp.getBoolean("mute",false)==false && isForeground==true){
							sndpool.play(snd_time_up,1f,1f,0,0,1f);
				    	}
						h.postDelayed(STOP, 3000);
						// Returning skips the repost, so the clock ends here.
						return;
					}
				}
			h.postDelayed(TIMER,1000);
		}
    };
				
    /**
     * Ends a round: clears every pending loop and the controls fade, stores the score if it beats
     * the saved best, shows both scores, submits the saved best when signed in, and loads an
     * interstitial.
     */
    Runnable STOP = new Runnable() {		
		@Override
		public void run() {				
				show_section(R.id.result);
				h.removeCallbacks(MOVE);
			    h.removeCallbacks(STOP);
			    h.removeCallbacks(TIMER);
			    anim_controls.cancel();
			    if(score>sp.getInt("score",0)){
			    	ed.putInt("score", score);
				    ed.commit();
			    }
			    ((TextView)findViewById(R.id.txt_result)).setText(getString(R.string.score)+" "+score);
			    ((TextView)findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score)+" "+sp.getInt("score",0));
			    if (getApiClient().isConnected()){
			    	// The saved best, not this round's score, is submitted.
			    	Games.Leaderboards.submitScore(getApiClient(),getString(R.string.leaderboard_id), sp.getInt("score",0));
			    }
			    if (sp.getBoolean("mute",false)==false && isForeground==true){
			    	sndpool.play(snd_result,1f,1f,0,0,1f);
		    	}
			    add_admob_interstitial();
		}
};
    
     
  void random_car(int i){
	  // Math.round(random * 5) gives 0 to 5, with 0 and 5 half as likely as the others, since each
	  // covers only a 0.5-wide range; the result picks drawable "car0" to "car5".
	  cars.get(i).setImageResource(getResources().getIdentifier("car"+Math.round(Math.random() * 5),"drawable", getPackageName()));	
	  // Cars start between half a screen and one and a half screens above the top edge.
	  cars.get(i).setY((float)(-(screen_height/2)-(Math.random()*screen_height))); 
	  cars.get(i).setEnabled(true);
	  
	  Float random_speed = null;
	  // Redraws until the speed differs from every entry in cars_speed, including this car's old
	  // speed, so no two cars share a speed. Speeds range from DpToPx(1.6) to DpToPx(4.8).
	  while (random_speed==null || cars_speed.indexOf(random_speed)!=-1){
		  random_speed = DpToPx((float)(1.6f+Math.random()*3.2f));
	  }
	  

	cars_speed.set(i, random_speed);
  }
  
  void random_time(int i){
	  // Time pickups start 6 to 11 screen heights above the top, so they appear far less often
	  // than coins.
	  times.get(i).setY((float)(-(screen_height*6)-(Math.random()*screen_height*5))); 
	  times.get(i).setVisibility(View.VISIBLE);
  }
  
  void random_coin(int i){
	  // Coins start between zero and one screen height above the top.
	  coins.get(i).setY((float)(-Math.random()*screen_height));
	  coins.get(i).setVisibility(View.VISIBLE);
  }
	
     @Override
     protected void onDestroy() {
    	 // The loops are removed before the players are released, so no queued tick plays a sound
    	 // on a released pool.
    	 h.removeCallbacks(MOVE);
  	    h.removeCallbacks(STOP);
  	    h.removeCallbacks(TIMER);
    	mp.release();
    	sndpool.release();
    	 if (adMob_smart != null) {
    		 adMob_smart.destroy();
    	  }
    	 super.onDestroy();
     }
     
     @Override
 	protected void onPause() {
    	 // Sound effects check isForeground and stay silent until onResume.
    	 isForeground = false;
    	 mp.setVolume(0, 0);
    	 // The round freezes as with btn_play, so neither the clock nor a car ends it unseen.
    	 game_paused = true;
    	 super.onPause();
     }
     
     @Override
 	protected void onResume() {
     	 super.onResume();
     	 isForeground = true;
     	 // The round goes on unless the player paused it with btn_play.
     	 game_paused = !((ToggleButton) findViewById(R.id.btn_play)).isChecked();
     	 // Music comes back only if the player has not muted it.
     	 if (sp.getBoolean("mute",false)==false && isForeground==true){
         	 mp.setVolume(0.2f, 0.2f);
         }
     }
     
     /**
      * Converts design units to pixels by the longer screen side divided by 540, not by screen
      * density; on a 1920 by 1080 screen the factor is about 3.56, so DpToPx(50) is about 178 px.
      */
     float DpToPx(float dp) {
         return dp * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)/540;
     }
     
     /**
      * Hides the status and navigation bars in sticky immersive mode on API 19 and later; on
      * earlier versions it does nothing.
      */
     @TargetApi(Build.VERSION_CODES.KITKAT)
 	void hide_navigation_bar(){
     	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
     	    View decorView = getWindow().getDecorView();
     	    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
             View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN);}	
     }
     
     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
     	super.onWindowFocusChanged(hasFocus);
     	// Focus returning, for example after a dialog, would otherwise leave the system bars
     	// showing.
     	if(hasFocus){
     	   hide_navigation_bar();}
     }

     /**
      * Updates the sign button, opens the leaderboard if one was requested, and loads the player's
      * stored leaderboard score.
      */
     @Override
     public void onSignInSucceeded() {
     	 ((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_out));
     	if(show_leaderboard){
     		
     		// The saved best is submitted first, so the opened board can include it.
     		Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id),sp.getInt("score",0));
     		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),getString(R.string.leaderboard_id)),9999);
     	}
     	Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), getString(R.string.leaderboard_id), 2,0).setResultCallback(
               new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {

                  @Override
                  public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
                     if (scoreResult != null) {
	                    if (scoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
	                       // A leaderboard score higher than the saved one replaces it, so the
	                       // local high score catches up with a better score already on the
	                       // leaderboard.
	                       if(scoreResult.getScore()!=null && (int)scoreResult.getScore().getRawScore()>sp.getInt("score",0)){
	                    	   ed.putInt("score", (int)scoreResult.getScore().getRawScore());
	            			   ed.commit();
	                       }    
	                    }
                     } 
                  }

               }); 
     	// Cleared so that later sign-ins do not open the board by themselves.
     	show_leaderboard = false;
     }

     @Override
     public void onSignInFailed() {
   	    ((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_in));
   	    show_leaderboard=false;
     }
     
     /**
      * Adds a smart banner to the admob container only when a network is active; otherwise
      * adMob_smart stays null, which onDestroy checks.
      */
     void add_admob_smart(){
    	 if (show_admob_smart==true){
    	 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
     	 NetworkInfo networkInfo = cm.getActiveNetworkInfo();
     	 if (networkInfo != null) {
	     	adMob_smart = new AdView(this);
	     	adMob_smart.setAdUnitId(getString(R.string.adMob_smart));
	        adMob_smart.setAdSize(AdSize.SMART_BANNER);
	        ViewGroup bannerContainer = findViewById(R.id.admob);
	        bannerContainer.addView(adMob_smart);
		    adMob_smart.loadAd(new AdRequest.Builder().build());
     	 }}
     }
     
     /**
      * Builds and loads a new interstitial on each call from STOP.
      */
     void add_admob_interstitial(){
    	 if (show_admob_interstitial==true){
    	 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
     	 NetworkInfo networkInfo = cm.getActiveNetworkInfo();
     	 if (networkInfo != null) {
     		 adMob_interstitial = new InterstitialAd(this);
     		 adMob_interstitial.setAdUnitId(getString(R.string.adMob_interstitial));
     		adMob_interstitial.setAdListener(new AdListener() {
 			    @Override
 			    public void onAdLoaded() {
 			      super.onAdLoaded();
 			      // A loaded ad is shown only if the player has not already started a new round.
 			      if(current_section != R.id.game){adMob_interstitial.show();}
 			    }
 			  });
 		    adMob_interstitial.loadAd(new AdRequest.Builder().build());
     	 }}
     }
}
