package com.tordavik.bombcatcher.ihm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.Bomb;
import com.tordavik.bombcatcher.object.ClickableElement;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcherlite.R;

import java.util.List;

/**
 * Shows a picture of the manager's current level with a "play" overlay or a lock overlay. A tap
 * that both starts and ends inside the play zone starts the level.
 */
public class BombSweeperGamePreviewer extends BombsweeperGraphic {

	private Level level;
	/**
	 * True only between an ACTION_DOWN inside the play zone of a playable level and the next
	 * ACTION_UP.
	 */
	private boolean touchStartButton;
	
	public BombSweeperGamePreviewer(Context context, BombsweeperIHM ihm) {
		super(context, ihm);
	}
	
	public Level getLevel(){
		return level;
	}

	@Override
	public void onDraw(Canvas canvas){
		try{
			// On verifie que le jeu possede un niveau courant
			if(BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel()==null) {
				return;
			}
			// Ou initialise le niveau
			if(level==null || level.isUpdated() || BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel()!=level){
				// Re-initialises when the manager holds a different instance (reference
				// comparison) or the level was flagged as updated. The flag is cleared before init
				// so the next frame does not initialise again.
				level = BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel();
				level.setUpdated(false);
				init(canvas, level);
			}
			// On dessine le fond du terrain
			drawDesktop(canvas, level);
			// Si le niveau est dévérouillé on affiche le niveau
			if( BombsweeperResources.getBombsweeperResources().bombsweeperManager.canShowLevelPreview(level) ){
				// On dessine les elements du jeu
				List<ClickableElement> elements = level.updateSortedElements();
				// Elements are re-sorted on every frame here. Bombs and the sprite are drawn after
				// them so they stay on top.
				for(int i=0; i<elements.size(); i++) {
					ClickableElement clickableElement = elements.get(i);
					drawMovingElement(canvas, clickableElement, level, i);
				}
				for(Bomb bomb : level.getBombs().getBombList()){
					drawElementInCase(canvas, bomb);
				}
				drawElementInCase(canvas, level.getSprite());
			}
			// Si le niveau est dévérouillé on affiche le bouton "Jouer"
			if( BombsweeperResources.getBombsweeperResources().bombsweeperManager.canPlayLevel(level) ) {
				// The overlay is drawn last, over the preview.
				drawStartButton(canvas);
			}
			// Sinon on affiche le filtre avec le cadenas
			else{
				drawCadenas(canvas);
			}
		}catch(Exception e) {
			// Any failure while drawing is recorded and reported by toast, then the screen is left
			// through doBack.
			ExceptionManager.getExceptionManager().addException(e);
			this.bombsweeperIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			bombsweeperIHM.doBack();
		}
	}
	
	private void drawCadenas(Canvas canvas){
		Bitmap bitmap = getBitmap(getResources(), R.drawable.cadenas);
		if(bitmap==null){
			return;
		}
		double ratio = (double)bitmap.getHeight()/bitmap.getWidth();
		Paint paint = new Paint();
		// Partially transparent so the level stays visible under the lock.
		paint.setAlpha(90);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dest = new Rect(PLAY_ZONE_START_X, PLAY_ZONE_START_Y, PLAY_ZONE_START_X+PLAY_ZONE_WIDTH, PLAY_ZONE_START_Y+(int)(PLAY_ZONE_WIDTH*ratio));
		canvas.drawBitmap(bitmap, src, dest, paint);
	}
	
	private void drawStartButton(Canvas canvas){
		// First darkens the whole play zone, then draws the filter image over it. If the image
		// cannot be loaded, only the darkening remains.
		Rect areaRect = new Rect(PLAY_ZONE_START_X, PLAY_ZONE_START_Y, PLAY_ZONE_START_X+PLAY_ZONE_WIDTH, PLAY_ZONE_START_Y+PLAY_ZONE_HEIGHT);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(80);
		canvas.drawRect(areaRect, paint);
		Bitmap bitmap = getBitmap(getResources(), R.drawable.filter);
		if( bitmap == null ){
			return;
		}
		double ratio = (double)bitmap.getHeight()/bitmap.getWidth();
		Paint paint3 = new Paint();
		paint3.setAlpha(90);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dest = new Rect(PLAY_ZONE_START_X, PLAY_ZONE_START_Y, PLAY_ZONE_START_X+PLAY_ZONE_WIDTH, PLAY_ZONE_START_Y+(int)(PLAY_ZONE_WIDTH*ratio));
		canvas.drawBitmap(bitmap, src, dest, paint3);
	}
	
	/**
	 * Bounds are inclusive on all four edges of the play zone.
	 */
	private boolean selectStartButton(int touchX, int touchY){
		return (touchX >= PLAY_ZONE_START_X) && (touchX <= (PLAY_ZONE_START_X+PLAY_ZONE_WIDTH)) && (touchY >=PLAY_ZONE_START_Y) && (touchY <=PLAY_ZONE_START_Y+PLAY_ZONE_HEIGHT);
	}
	
	@Override
    protected boolean manageTouch(View v, MotionEvent event){
		try{
			/* 
			 * Cas ou le joueur touche l'écran
			 */
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				// Si le niveau est dévérouillé, on test si le joueur touche le bouton "Jouer"
				if( BombsweeperResources.getBombsweeperResources().bombsweeperManager.canPlayLevel(level) ){
					// On a level that is not playable the flag keeps its value, and ACTION_UP
					// always resets it to false.
					touchStartButton = selectStartButton((int)event.getX(), (int)event.getY());
				}
			}
			/* 
			 * Cas ou le joueur relève le doigt
			 */
			else if(event.getAction()==MotionEvent.ACTION_UP){
				// Si le jouer à touché auparavant le bouton Play et qu'il relève le doigt sur le btu on lance le niveau
				if(touchStartButton && selectStartButton((int)event.getX(), (int)event.getY())){
					this.bombsweeperIHM.startLevel();
				}
				// On annule la sélection du bouton
				touchStartButton = false;
			}
		}catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			this.bombsweeperIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			bombsweeperIHM.doBack();
		}
        // The event is reported as handled in every case, including after an error.
        return true;		
	}
	
}
