package com.tordavik.bombcatcher.ihm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.Bomb;
import com.tordavik.bombcatcher.object.ClickableElement;
import com.tordavik.bombcatcher.object.DirectionArrow;
import com.tordavik.bombcatcher.object.Element;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.object.Sprite;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcherlite.R;

import java.util.List;

/**
 * Play screen. It draws the current level and turns a drag on the sprite into a move along one row
 * or column. It then animates the move through RefreshHandler until nothing changes.
 */
public class BombsweeperGame extends BombsweeperGraphic {

	private static final String LOG_TAG = "BombsweeperGame";
	
	/**
	 * Tick length and sprite speed. Together they set the pixels moved per tick in computeSpeed.
	 */
	private static int DEFAULT_WAITING_TIME = 50; // ms
	private static int DEFAULT_SPRITE_SPEED = 3; // cases par seconde
	
	protected Level level;
    protected DirectionArrow arrow = new DirectionArrow();
    
    protected long waitingTime;
    protected int spriteSpeed;
    protected boolean isUpdating;
    private int lastUpdateDuration;
    private long lastUpdateTime;

	/**
	 * Element pushed by the sprite. Once set, it is kept until another level is loaded.
	 */
	private Element elementToMove;
    
    protected RefreshHandler mRedrawHandler = new RefreshHandler();
	
    public BombsweeperGame(Context context, BombsweeperIHM ihm) {
		super(context, ihm);
	}
	
	/**
	 * invalidate schedules onDraw, which is where states 1 and 3 are turned into a result display.
	 */
	public void setCurrentStateAndRefresh(int state){
		setCurrentState(state);
		this.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas){
		try{
			// On verifie que le jeu possede un niveau courant
			if(BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel()==null) {
				return;
			}
			// Ou initialise le niveau
			if(level==null || BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel()!=level){
				// A different instance from the manager means a new level. The pushed element is
				// forgotten, and the sorted list is built once here rather than on every frame.
				elementToMove = null;
				level = BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel();				
				init(canvas, level);
				level.updateSortedElements();
			}
			// On dessine le fond du terrain
			drawDesktop(canvas, level);
			// On monte les elements si la pile d'affchage contient un objet a monter.
			if(elementToMove!=null) {
				// Removed and added back on every frame while set, so its place in the level
				// follows addElement.
				level.removeElement(elementToMove);
				level.addElement(elementToMove);
			}
			// On dessine les elements du jeu
			List<ClickableElement> elements = level.getSortedElements();
			for(int i=0; i<elements.size(); i++) {
				ClickableElement clickableElement = elements.get(i);
				drawMovingElement(canvas, clickableElement, level, i);
			}
			// Si le joueur est pret à jouer, on affiche la fleche de direction
			if( currentState == Constants.PLAYING_STATE ) {
				drawArrow(canvas, arrow, level);
			}
			// Sinon si le joueur à perdu on affiche le résultat et on passe à l'état suivant
			else if( currentState == Constants.LOSING_STATE ){
				// The state is advanced in the same frame so displayResult is called only once per
				// result.
				bombsweeperIHM.displayResult(Constants.LOST_STATE);
				this.currentState = Constants.LOST_STATE;
			}
			// Sinon si le joueur à gagné on affiche le résultat et on passe à l'état suivant
			else if( currentState == Constants.WINNING_STATE ){
				bombsweeperIHM.displayResult(Constants.WON_STATE);
				this.currentState = Constants.WON_STATE;
			}
			// On dessine les objets bombe si le joueur n'a pas perdu le niveau
			if( currentState != Constants.LOSING_STATE && currentState != Constants.LOST_STATE ){
				// Bombs are hidden once the level is lost.
				for(Bomb bomb : level.getBombs().getBombList()){
					drawElementInCase(canvas, bomb);
				}
			}
			// On dessine le sprite
			drawElementInCase(canvas, level.getSprite());
			// On dessine le timer
			drawTimer(canvas, BombsweeperResources.getBombsweeperResources().bombsweeperManager.getTimeLeft());
			// Selon le type de niveau, on affiche le nom du niveau
			if( level.getLevelType() == Constants.SCENARIO_LEVEL_TYPE ){
				drawLevelName(canvas, level.getPosition());
			}
			// On l'explosion si le joueur a perdu
			if( currentState == Constants.LOST_STATE ){
				// Drawn last so the explosion covers everything else.
				drawExplosion(canvas);
			}
		}catch(Throwable e) {
			// Catches Throwable, not only exceptions. Any failure is recorded and reported by
			// toast, then the screen is left through doBack.
			ExceptionManager.getExceptionManager().addException(e);
			this.bombsweeperIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			bombsweeperIHM.doBack();
		}
	}

	/**
	 * Runs update and refreshCanvas through the handler with no delay, replacing any pending
	 * refresh.
	 */
	public void askForRefresh(){
		mRedrawHandler.refresh(0);
	}
	
	/**
	 * Compares grid cases, not pixels, so any touch inside the sprite's case selects it.
	 */
	protected boolean selectSprite(Sprite sprite, int touchX, int touchY){
		Point position = getCase(touchX, touchY);
		return sprite.getPosition().x == position.x && sprite.getPosition().y == position.y;
	}
    
	@Override
	protected boolean manageTouch(View v, MotionEvent event){
		try{
			// Gere les clics du joueur si le jeu n'est pas en train d'executer un ordre de mvt ou si le jeu
			// n'est pas en pause ou en attente d'un resultat
			if( currentState == Constants.PLAYING_STATE ) {
				
				/* 
				 * Cas ou le joueur touche l'écran
				 */
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					// Touches count only in state 0. A new selection is refused while a move is
					// still animating.
					if(!isUpdating && selectSprite(level.getSprite(), (int) event.getX(), (int) event.getY())){
						level.getSprite().setSelected(true);
						arrow.setPosition(getCase((int) event.getX(), (int) event.getY()));
						arrow.setSelectedPosition(getCase((int) event.getX(), (int) event.getY()));
					}else{
						level.getSprite().setSelected(false);
					}
				}
				/* 
				 * Cas ou le joueur déplace le sprite
				 */
				else if(event.getAction()==MotionEvent.ACTION_MOVE){
					if( level.getSprite().isSelected() ){
						Point position = getCase((int) event.getX(), (int) event.getY());
						// Si le sprite bouge sur la même colonne ou la même ligne
						if( (position.x==arrow.getPosition().x || position.y==arrow.getPosition().y) && (position.x>=0 && position.x<level.getWidth() && position.y>=0 && position.y<level.getHeight()) ){
							// Off-axis or off-grid positions are ignored, so the arrow keeps its
							// last valid target.
							arrow.setSelectedPosition(position);
							addElementToRefresh(level, arrow);
							refreshCanvas();
						}
					}
				}
				/* 
				 * Cas ou le joueur relève le doigt
				 */
				else if(event.getAction()==MotionEvent.ACTION_UP){
					if( level.getSprite().isSelected() ){
						Point position = getCase((int) event.getX(), (int) event.getY());
						// On ne recupere la case que si le joueur à déplacer la souris sur la même ligne ou la même colonne, si la case cliquée est dans l'intervale de jeu
						// et si la case choisie n'est pas la même que celle ou est situé le sprite
						if( (position.x==arrow.getPosition().x || position.y==arrow.getPosition().y) && (position.x!=arrow.getPosition().x || position.y!=arrow.getPosition().y) && (position.x>=0 && position.x<level.getWidth() && position.y>=0 && position.y<level.getHeight()) ){
							// The move counter is increased only when the release case is aligned,
							// inside the grid and different from the start case.
							arrow.setSelectedPosition(position);
							addElementToRefresh(level, arrow);
							// On incremente le nombre de mouvements
							level.setCurrentNbMvt(level.getCurrentNbMvt()+1);
						}
						// Puis on change l'etat de la selection du sprite et on lance l'update.
						level.getSprite().setSelected(false);
						// Starts the animation loop, which stops on its own once nothing moves.
						update();
						refreshCanvas();
					}
				}
			}
		}catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			this.bombsweeperIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			bombsweeperIHM.doBack();
		}
		return true;
	}
	
	protected void computeSpeed() {
		// Pixels per tick for DEFAULT_SPRITE_SPEED cases per second. With CASE_WIDTH 40:
		// 40*3*50/1000 = 6 px per 50 ms tick, i.e. 120 px/s or 3 cases. Multiplying before
		// dividing means only the final result is truncated.
		spriteSpeed = CASE_WIDTH*DEFAULT_SPRITE_SPEED*DEFAULT_WAITING_TIME/1000; // effectue DEFAULT_SPRITE_SPEED mvt/s
		// Tant que le jeu effectue des mouvement (lors d'un déplacement de 1 case)
		if( isUpdating ){
			// Time since the previous tick, which includes the previous waitingTime.
			lastUpdateDuration = (int) (System.currentTimeMillis()-lastUpdateTime);
			if(lastUpdateDuration>DEFAULT_WAITING_TIME){
				// A late tick uses the time beyond the scheduled wait, capped at one default tick.
				// A previous wait of 20 ms and 60 ms elapsed give min(50, 40) = 40, so
				// 40*3*40/1000 = 4 px with CASE_WIDTH 40.
				spriteSpeed = CASE_WIDTH*DEFAULT_SPRITE_SPEED*Math.min(DEFAULT_WAITING_TIME, (int)(lastUpdateDuration-waitingTime))/1000;
			}
			// Shortens the next wait by the time spent beyond the previous wait: a 50 ms wait and
			// 60 ms elapsed give a 40 ms wait, never below 0.
			waitingTime = DEFAULT_WAITING_TIME-(lastUpdateDuration-waitingTime);
			if(waitingTime<0) {
				waitingTime = 0;
			}
		// A la dernier mouvement sur une case, on reactualise la vitesse en mode conservateur
		}
		else{
			// First tick of a move gets the full default wait.
			waitingTime = DEFAULT_WAITING_TIME;
		}
		lastUpdateTime = System.currentTimeMillis();
	}
	
	/*
	 * Met à jour une suite d'animation
	 * Les positions du sprite / des objets sont modifiees en fonction de la direction et de la position selectionnee,
	 * L'affichage est alors modifie par le raffraichissement des zones mises à jour.
	 */
	protected void update() {
		// computeSpeed runs before isUpdating is set, so the first tick of a move takes the
		// default branch.
		try{
		    // On calcule le temps d'attente et la vitesse de déplacement depuis la dernière animation
		    computeSpeed();
		    // Puis on deplace d'une case le sprite selectionne si la position d'arrivé n'est pas dans un mur.
			isUpdating = true;
			// On recupere le prochain element que l'on doit deplacer
			Element element = null;
			// On recupere la position absolu dans le jeu ou devra s'arreter le sprite
			int stopX = (arrow.getSelectedPosition().x)*CASE_WIDTH+PLAY_ZONE_START_X+CASE_WIDTH/2;
			int stopY = (arrow.getSelectedPosition().y)*CASE_HEIGHT+PLAY_ZONE_START_Y+CASE_HEIGHT/2;
			// On recupere le sprite
			Sprite sprite = level.getSprite();
			// Si le sprite ne se situe pas à l'arret
		    if(sprite.getPosition().x!=arrow.getSelectedPosition().x || sprite.getPosition().y!=arrow.getSelectedPosition().y){
		    	// On verifie que l'on peut bouger dans la direction indiquée
		    	if(!level.canMove(arrow.getDirection())) {
		    		// Blocked direction: the target becomes the sprite's own case, which ends the
		    		// move.
		    		arrow.setSelectedPosition(new Point(sprite.getPosition()));
			    // Sinon on recupere l'element vers lequel va se diriger le sprite
		    	} else {
		    		element = level.getElement(sprite.getPosition(), arrow.getDirection());
		    	}
		    }
		    boolean mustRefresh = false;
			// Puis on met a jour les positions du sprite
			if(updateSprite(sprite, arrow)) {
		    	mustRefresh = true;
		    }
			// Puis on met a jout les positions de l'element à déplacer
			if((sprite.getRealPosition().x!=stopX || sprite.getRealPosition().y!=stopY) && element!=null){
				// Si le sprite et l'element doivent se deplacer, on indique que l'on bouge l'element
				if(mustMoveElement(sprite, element, arrow.getDirection())){
					// An element is pushed only while the sprite has not reached its target and
					// only once the sprite touches it.
					element.move(arrow.getDirection());
					element.setMoving(true);
					elementToMove = element;
				}
			}
			// Si cette element peut se deplacer, on lance son animation
			if(elementToMove!=null){
				if(updateElement(elementToMove)){
					mustRefresh = true;
				}else {
					elementToMove.setMoving(false);
				}
			}
			// L'update s'arrete si rien n'a changé (i.e. rien n'a bougé)
			if(mustRefresh){
			  	// Reschedules itself after waitingTime while anything moved. Setting isUpdating
			  	// false makes the next computeSpeed reset the wait.
			  	mRedrawHandler.refresh(waitingTime);
			}else{
				isUpdating = false;
			}
		}catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			this.bombsweeperIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			bombsweeperIHM.doBack();
		}
	}
	
	private int getAngle(int direction){
		// Direction 1 gives 0, 2 gives 90, 3 gives 180. Every other value, including 0 and -1,
		// gives 270.
		return direction==Constants.TOP_DIRECTION?0:(direction==Constants.RIGHT_DIRECTION?90:(direction==Constants.BOTTOM_DIRECTION?180:270));
	}

	private boolean updateElement(Element element){
		// Calcule la position finale de l'element en pixels
		int stopX = element.getNextPosition().x*CASE_WIDTH+PLAY_ZONE_START_X+element.getWidth()/2;
		int stopY = element.getNextPosition().y*CASE_HEIGHT+PLAY_ZONE_START_Y+element.getHeight()/2;
		// Anime l'element
		boolean mustRefresh = element.update(spriteSpeed, stopX, stopY, getAngle(element.getDirection()));
		// Redessine l'element
		addElementToRefresh(level, element);
		return mustRefresh;
	}
	
	/**
	 * After each step, the sprite's grid case is recomputed from its pixel position, so it follows
	 * the animation tick by tick.
	 */
	private boolean updateSprite(Sprite sprite, DirectionArrow arrow){
		// Calcule la position finale du sprite
		int stopX = (arrow.getSelectedPosition().x)*CASE_WIDTH+PLAY_ZONE_START_X+CASE_WIDTH/2+BAR_HEIGHT/2;
		int stopY = (arrow.getSelectedPosition().y)*CASE_HEIGHT+PLAY_ZONE_START_Y+CASE_HEIGHT/2+BAR_HEIGHT/2;
	    // Puis on demande la mise a jour du sprite
		boolean mustRefresh = sprite.update(arrow.getDirection(), spriteSpeed,  stopX, stopY);
		// On modifie la position du sprite dans le jeu
		sprite.setPosition(getCase(sprite.getRealPosition().x, sprite.getRealPosition().y));
		// On demande le rafraichissement de la zone mise a jour
		addElementToRefresh(level, sprite);
		return mustRefresh;
	}

	/**
	 * True when the sprite's leading edge reaches or passes the facing edge of the element (1 up,
	 * 2 right, 3 down, 0 left); false for -1 and any other value. Example, direction 2: sprite at
	 * x 100, width 40, element at x 130, width 40 gives 120 >= 110, so the element is pushed.
	 */
	private boolean mustMoveElement(Sprite sprite, Element element, int direction){
		boolean mustMove = false;
		// Aucun deplacement si la direction vaut -1
	   	if(direction!=Constants.NO_DIRECTION){
    		// Cas : On deplace le sprite vers le haut
	    	if(direction==Constants.TOP_DIRECTION) {
    			if( (sprite.getRealPosition().y-sprite.getHeight()/2) <= element.getRealPosition().y+element.getHeight()/2) {
    				mustMove = true;
    			}
    		}
    		// Cas : On deplace le sprite vers la droite
    		else if(direction==Constants.RIGHT_DIRECTION) {
    			if( (sprite.getRealPosition().x+sprite.getWidth()/2) >= element.getRealPosition().x-element.getWidth()/2) {
    				mustMove = true;
    			}
    		}
    		// Cas : On deplace le sprite vers le bas
    		else if(direction==Constants.BOTTOM_DIRECTION) {
    			if( (sprite.getRealPosition().y+sprite.getHeight()/2) >= element.getRealPosition().y-element.getHeight()/2) {
    				mustMove = true;
    			}
    		}
    		// Cas : On deplace le sprite vers la gauche
    		else if(direction==Constants.LEFT_DIRECTION) {
    			if( (sprite.getRealPosition().x-sprite.getWidth()/2) <= element.getRealPosition().x+element.getWidth()/2) {
    				mustMove = true;
    			}
    		}
		}
		return mustMove;
	}
	
	/* 
	 * HandleMessages are queued by handler. 
	 */
	protected class RefreshHandler extends Handler {
        /**
         * Each message runs one animation tick and a redraw. The handler is bound to the looper of
         * the thread that builds the view.
         */
        @Override
        public void handleMessage(Message msg) {
           	update();
           	refreshCanvas();
        }

        public void refresh(long delay) {
            // At most one refresh is pending: a new request replaces a queued one rather than
            // adding another.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
	}

}
