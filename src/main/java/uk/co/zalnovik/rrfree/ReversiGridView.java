/*
 * Runs one Reversi board on Android. It keeps the players' setup, sends moves to a native engine
 * that initView loads, and turns the engine's board into piece, highlight and flip-animation
 * images on the grid drawn by GridBaseView_Timer. A move from a touch or the centre key is matched
 * against the engine's legal-move list and played through gameSpecificMakeMove, which takes a copy
 * of the board, plays the move and times each flipped disc by its distance from the placed disc.
 * Computer moves and hints are searched on a background thread that posts
 * MESSAGE_REVERSI_AI_MOVE_FOUND; playAIMove then plays the move or fades in the hint. Squares are
 * numbered row * 10 + column, with rows and columns 1 to 8, so 0 and 9 mark the border.
 */
package uk.co.zalnovik.rrfree;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.fireballUI.GridBaseView_Timer;
import uk.co.zalnovik.fireballUI.GridSquareBase_Timer;

public class ReversiGridView extends GridBaseView_Timer {

	
	/**
	 * Save and restore buffer of 256 bytes, two bytes per move (square id, then player), which
	 * gives room for 128 moves.
	 */
	public byte[] 				mMoveHistory;
	/**
	 * Two-element move record reused by several methods: index 0 is the square id and index 1 is
	 * the player, as read from eng_getMoveFromHistory.
	 */
	public int[]				mMoveData			= new int[2];
	
	public int 					mLastMoveSquare1	= -1;
	public int 					mLastMoveSquare2	= -1;
	public boolean 				mFirstTimeRender 	= true;
	/**
	 * Copy of the board taken just before a move is played, indexed directly by square id, so 100
	 * entries cover the 10 x 10 grid including its border.
	 */
	public int[] 				mTempBoard 			= new int[100];
	
	/**
	 * Move being animated or played, as returned by eng_getMoveData; element 0 is the target
	 * square, and -1 there marks the hint pause rather than a real move.
	 */
	public int[]				m_animateMoveInfo;
	public int					m_animateMoveType;
	private static final int	ANIMATION_TYPE_STANDARD	= 0;
	private static final int	ANIMATION_TYPE_HINT		= 1;
	/**
	 * Set once the hold that follows a hint's fade has been queued, so
	 * gameSpecificGetNextAnimation queues that hold only once per hint.
	 */
	public boolean				m_animateHintPauseDone;
	
	// for player-type: 0 = user, 1 = Computer
	public int []				m_playerType	= new int[2];			// 0 is Black
	public int 					m_AIStrength;
	public int	 				m_AIStyle;					
	
	private boolean				m_showAids;
	
	private ImageView			m_thinkingAnim;
	private FrameLayout			m_info1;
	private FrameLayout			m_info2;
	private TextView			m_score1;
	private TextView			m_score2;
	
	public long					mStartTime			= 0;
	public long					mTimeIntoMove		= 0;
	public long					mTargetThinkingTime = 0;
	
	public boolean				m_boardLocked		= true;
	private Button				m_undoButton		= null;
		
	// AI thinking thread
	public boolean				m_aiThinking		= false;
	/**
	 * Set from the UI thread and polled by the search thread between engine steps; after a forced
	 * stop the thread still posts MESSAGE_REVERSI_AI_MOVE_FOUND.
	 */
	public boolean				m_aiForceStop		= false;	
	/**
	 * Like m_aiForceStop, this ends the search loop, but the thread then posts nothing; the thread
	 * clears it when it exits.
	 */
	public boolean				m_abandonSearch 	= false;
	private Thread				m_currentAIThread	= null;

	// reversi specific stuff
	public static final int		MAX_BOARD_SQUARES			= 64;
	/**
	 * Results of eng_testGameState. "Home" is player index 0 (black) and "Opp" is index 1, which
	 * is how getWinner and the userWon/userLost checks map them.
	 */
	public static final int		EGameContinues				= 0;
	public static final int		EGameInvalid				= 1;
	public static final int		EGameHomeWin 				= 2;
	public static final int		EGameOppWin   				= 3;
	public static final int		EGameHomeWinOnResign 		= 4;
	public static final int		EGameOppWinOnResign  		= 5;
	public static final int		EGameDraw					= 6;
	/**
	 * Piece codes returned by eng_getPieceOnBoard; 0 and 1 also index the pieceImages arrays
	 * directly.
	 */
	public static final int		EHomePiece 					= 0;
	public static final int		EOppositionPiece 			= 1;
	public static final int		EPieceNone 					= 2;
	/**
	 * First byte of every save file; RestoreSavedGame rejects files with a higher number.
	 */
	public static final byte	SAVE_VERSION_NUMBER_GAME	= 2;
	public static final int 	PLAYER_HUMAN				= 0;
	public static final int 	PLAYER_CPU					= 1;
	public int					m_currentLegalMoveCount;
	/**
	 * Square currently shown as the AI hint, or -1 when there is none; cleared whenever a move is
	 * played or rewound.
	 */
	public int					m_hintSquare;
	private int					m_boardType;
	private int					m_pieceType;
	private boolean				m_inactiveBoard;
	public long					mlastMidThinkUpdateTime;
	private boolean				m_paidVersion;

	public int []				mMidThinkMove;
	public int []				mMidThinkMove_Prev;

    
    /**
     * Every eng_ method is bound to the native library loaded in initView, so none may be called
     * before initView has run.
     */
    public native boolean 	eng_initNewGame(int deterministicSeed);
    
    public native int  		eng_testGameState();
    
    public native int 		eng_generateLegalMoves();
    
    public native int[] 	eng_getMoveData(int moveNumber);
    
	// 0 for black, 1 for white, 2 for blank
    public native int 		eng_getPieceOnBoard(int squareID);
		
    public native boolean 	eng_playUserMove(int [] moveData);
    
    public native boolean 	eng_isMoveLegal(int []moveData);
		
    public native void 		eng_playAIMove();					
    
    public native int[] 	eng_getScore();
    
    public native int 		eng_getGameStage();
    
	// rewind last single move
	public native void 		eng_rewindSingleMove();
	
	// start to generate a computer move
	public native boolean 	eng_generateAIMove_Start(int strength, int style);
	
	// continue generating a computer move - returns 'false' if not complete
	public native boolean 	eng_generateAIMove_Continue();

	// get history move count
	public native int 		eng_getCurrentMoveInHistory();
	
	// get total amount of moves in game history
	public native int 		eng_getTotalMovesInHistory();

	public native void 		eng_jumpToGivenMove(int moveIndex);

	// return coordinate of given move by index
	public native int[] 	eng_getMoveFromHistory(int moveIndex);

	// who's turn is it? 0 black, 1 white
	public native int 		eng_getCurrentPlayer();


	/**
	 * Resting image for each colour, indexed by player (0 black, 1 white). m_pieceType 0 to 3
	 * selects set 1 to 4.
	 */
	public static final int[] pieceImages_1 = {
		R.drawable.p_b,
		R.drawable.p_w
	};

	/**
	 * Flip frames for this piece set. The last entry is the resting image of the colour being
	 * flipped to, so the floater ends on the correct piece. Sets 1, 3 and 4 have 12 frames and set
	 * 2 has 11.
	 */
	public static final int[] pieceAnimation_w_1 = {
		R.drawable.p_b_01,
		R.drawable.p_b_02,
		R.drawable.p_b_03,
		R.drawable.p_b_04,
		R.drawable.p_b_05,
		R.drawable.p_b_06,
		R.drawable.p_b_07,
		R.drawable.p_b_08,
		R.drawable.p_b_09,
		R.drawable.p_b_10,
		R.drawable.p_b_11,
		R.drawable.p_w
	};

	public static final int[] pieceAnimation_b_1 = {
		R.drawable.p_w_01,
		R.drawable.p_w_02,
		R.drawable.p_w_03,
		R.drawable.p_w_04,
		R.drawable.p_w_05,
		R.drawable.p_w_06,
		R.drawable.p_w_07,
		R.drawable.p_w_08,
		R.drawable.p_w_09,
		R.drawable.p_w_10,
		R.drawable.p_w_11,
		R.drawable.p_b
	};

	public static final int[] pieceImages_2 = {
		R.drawable.p_alt_b,
		R.drawable.p_alt_w
	};

	public static final int[] pieceAnimation_w_2 = {
		R.drawable.p_alt_b_01,
		R.drawable.p_alt_b_02,
		R.drawable.p_alt_b_03,
		R.drawable.p_alt_b_04,
		R.drawable.p_alt_b_05,
		R.drawable.p_alt_b_06,
		R.drawable.p_alt_b_07,
		R.drawable.p_alt_b_08,
		R.drawable.p_alt_b_09,
		R.drawable.p_alt_b_10,
		R.drawable.p_alt_w
	};

	public static final int[] pieceAnimation_b_2 = {
		R.drawable.p_alt_w_01,
		R.drawable.p_alt_w_02,
		R.drawable.p_alt_w_03,
		R.drawable.p_alt_w_04,
		R.drawable.p_alt_w_05,
		R.drawable.p_alt_w_06,
		R.drawable.p_alt_w_07,
		R.drawable.p_alt_w_08,
		R.drawable.p_alt_w_09,
		R.drawable.p_alt_w_10,
		R.drawable.p_alt_b
	};

	public static final int[] pieceImages_3 = {
		R.drawable.p_03_b,
		R.drawable.p_03_w
	};

	public static final int[] pieceAnimation_w_3 = {
		R.drawable.p_03_b_01,
		R.drawable.p_03_b_02,
		R.drawable.p_03_b_03,
		R.drawable.p_03_b_04,
		R.drawable.p_03_b_05,
		R.drawable.p_03_b_06,
		R.drawable.p_03_b_07,
		R.drawable.p_03_b_08,
		R.drawable.p_03_b_09,
		R.drawable.p_03_b_10,
		R.drawable.p_03_b_11,
		R.drawable.p_03_w
	};

	public static final int[] pieceAnimation_b_3 = {
		R.drawable.p_03_w_01,
		R.drawable.p_03_w_02,
		R.drawable.p_03_w_03,
		R.drawable.p_03_w_04,
		R.drawable.p_03_w_05,
		R.drawable.p_03_w_06,
		R.drawable.p_03_w_07,
		R.drawable.p_03_w_08,
		R.drawable.p_03_w_09,
		R.drawable.p_03_w_10,
		R.drawable.p_03_w_11,
		R.drawable.p_03_b
	};

	public static final int[] pieceImages_4 = {
		R.drawable.p_04_b,
		R.drawable.p_04_w
	};

	public static final int[] pieceAnimation_w_4 = {
		R.drawable.p_04_b_01,
		R.drawable.p_04_b_02,
		R.drawable.p_04_b_03,
		R.drawable.p_04_b_04,
		R.drawable.p_04_b_05,
		R.drawable.p_04_b_06,
		R.drawable.p_04_b_07,
		R.drawable.p_04_b_08,
		R.drawable.p_04_b_09,
		R.drawable.p_04_b_10,
		R.drawable.p_04_b_11,
		R.drawable.p_04_w
	};

	public static final int[] pieceAnimation_b_4 = {
		R.drawable.p_04_w_01,
		R.drawable.p_04_w_02,
		R.drawable.p_04_w_03,
		R.drawable.p_04_w_04,
		R.drawable.p_04_w_05,
		R.drawable.p_04_w_06,
		R.drawable.p_04_w_07,
		R.drawable.p_04_w_08,
		R.drawable.p_04_w_09,
		R.drawable.p_04_w_10,
		R.drawable.p_04_w_11,
		R.drawable.p_04_b
	};

	
	/**
	 * Message codes sent to mActivityHandler. PIECE_SFX goes out on every played move, GAME_OVER
	 * is sent with a delay once the flips finish, and AI_MOVE_FOUND comes from the search thread.
	 */
	public static final int		MESSAGE_REVERSI_GAME_OVER 				= 101;
	public static final int		MESSAGE_REVERSI_MATCH_OVER 				= 102;
	public static final int		MESSAGE_REVERSI_PIECE_SFX		 		= 103;
	public static final int		MESSAGE_REVERSI_READY_FOR_ACTION 		= 104;
	public static final int		MESSAGE_REVERSI_AI_MOVE_FOUND 			= 105;
	public static final int		MESSAGE_REVERSI_SWISH_SFX		 		= 106;
	
    /**
     * Keyboard cursor column (X) and row (Y), each kept between 1 and 8; the highlighted square is
     * m_selectorX + m_selectorY * 10.
     */
    public int					m_selectorX;
    public int					m_selectorY;
	
	@Override
	public boolean gameSpecificGetNextAnimation() {

		if (m_animateMoveType == ANIMATION_TYPE_STANDARD)
			return false;

		if (m_animateMoveType == ANIMATION_TYPE_HINT) {
			
			if (m_animateHintPauseDone)
				return false;
			
			// Tags the queued hold so that gameSpecificMakeMove does not try to play it as a move.
			m_animateMoveInfo[0] = -1;
			
            setupAnimation_Alpha(255, 255, ANIMATION_FRAME_FLOATER, 0, 20 * 80, false);
            
    		m_animateHintPauseDone = true;

    		return true;
		}
		
		return false;
	}
	
	@Override
    public boolean gameSpecificMakeMove(boolean onlyParseAnimationState) {
    	boolean madeMove = false;
    	
    	// should only be playing MOVE animations
    	if (m_animateMoveType == ANIMATION_TYPE_HINT) {
    		return false;
    	}
    	
    	// hint pause marker, not a real move
    	if (m_animateMoveInfo[0] == -1)
    		return false;
    	
    	int currentPlayer	= eng_getCurrentPlayer();
    	int [] pieceImages	= pieceImages_1;
    	
    	if (m_pieceType == 1)
    		pieceImages = pieceImages_2;
    	if (m_pieceType == 2)
    		pieceImages = pieceImages_3;
    	if (m_pieceType == 3)
    		pieceImages = pieceImages_4;
    	
    	// Take a copy of every playing square before the move, so flipped discs can be found
    	// afterwards by comparing with the engine's new board.
    	for (int col = 1; col <=8; col++) {
    		for (int row = 1; row <=8; row++) {
    			mTempBoard[row * 10 + col] = eng_getPieceOnBoard(row * 10 + col);
    		}
    	}
    	
        if (eng_playUserMove(m_animateMoveInfo)) {
	        
					mTimeIntoMove = 0;
	     		
	     		m_hintSquare = -1;
	     		
				this.mActivityHandler.sendMessage(this.mActivityHandler.obtainMessage(MESSAGE_REVERSI_PIECE_SFX));

				// The placed disc is drawn as a floater in the mover's colour, and all base images
				// are then cleared, which also removes the legal-move and hint highlights.
				loadFloaterImage(m_animateMoveInfo[0], pieceImages[currentPlayer], (short) currentPlayer);
				
				for (int col = 1; col <=8; col++) {
		    		for (int row = 1; row <=8; row++) {
		    			loadBaseImage(row * 10 + col, -1);
		    		}
		    	}
				
				// animate flipped disks...
				for (int i = 0; i < 8; i++) {
					// Start each of the eight rays one step from the placed disc, using shifts
					// (right, down-right, down, down-left, left, up-left, up, up-right). A ray
					// that starts on the border, for example from square 18 going right to 19, is
					// dropped at once.
					currentPositions[i] = (short) m_animateMoveInfo[0];
					currentPositions[i] += shifts[i];
					if (currentPositions[i] % 10 == 0 || currentPositions[i] % 10 == 9 || currentPositions[i] / 10 == 0 || currentPositions[i] / 10 == 9) {
						currentPositions[i] = -1;
					}
				}
				
				int mainReps = 0;
				int complete = 0;
				int mainRepsAtEnd = 0;
				
				// we've got a maximum of eight shoots
				while (complete == 0) {
					
					complete = 1;
					
					for (int i = 0; i < 8; i++) {
						
						if (currentPositions[i] != -1) {
							
							// A square whose piece changed was flipped. Its animation is offset by
							// -(mainReps * 2 * 80), so flips travel outward from the placed disc:
							// distance 1 gets 0 and distance 3 gets -320.
							if (eng_getPieceOnBoard(currentPositions[i]) != mTempBoard[currentPositions[i]]) {
								
								if (m_animateMoveInfo[0] != currentPositions[i]) {
									setBeingAnimated_SquareID(currentPositions[i]);
									setFrameAnimOffset_SquareID(currentPositions[i], -(mainReps * 2 * 80));
									// Keeps the delay of the farthest flip found, because rays are
									// scanned in order of distance.
									mainRepsAtEnd = mainReps * 2;
								}
								
							}
							
							// move along one
							currentPositions[i] += shifts[i];
							
							// Stop the ray once its column reaches 0 or 9 or its row reaches 0 or
							// 9. For example, 45 going down-right gives 56, 67, 78 and then 89,
							// which ends the ray.
							if (currentPositions[i] % 10 == 0 || currentPositions[i] % 10 == 9 || currentPositions[i] / 10 == 0 || currentPositions[i] / 10 == 9) {
								currentPositions[i] = -1;
							}
							else {
								complete = 0;
							}
						}
					}
					
					mainReps++;
				}
				
				int [] animRef = pieceAnimation_w_1;
				int [] animRef2 = pieceAnimation_b_1;

		    	if (m_pieceType == 1) {
	    			animRef = pieceAnimation_w_2;
	    			animRef2 = pieceAnimation_b_2;
				}
				
		    	if (m_pieceType == 2) {
		    		animRef = pieceAnimation_w_3;
		    		animRef2 = pieceAnimation_b_3;
		    	}
				
		    	if (m_pieceType == 3) {
		    		animRef = pieceAnimation_w_4;
		    		animRef2 = pieceAnimation_b_4;
		    	}

				// Black (0) moving flips discs to black, so it uses the sequence that ends on the
				// black image, and white uses the other one.
				if (currentPlayer == 0) {
		            setupAnimation_Frame(animRef2, mainRepsAtEnd * 80, ANIMATION_FRAME_FLOATER, 0, animRef2.length * 80, false);
	             }
		         else {
		        	setupAnimation_Frame(animRef, mainRepsAtEnd * 80, ANIMATION_FRAME_FLOATER, 0, animRef.length * 80, false);
		         }
				
				if (isGameOver()) {
					
					updateScoresAndStats();
					
					// Waits until the last flip has finished before announcing the game end. With
					// mainRepsAtEnd 4 this is (12 + 4) * 80 + 1000 = 2280.
					int gameOverDelay = (pieceAnimation_b_1.length + mainRepsAtEnd) * 80 + 1000;
					
					this.mActivityHandler.sendMessageDelayed(this.mActivityHandler.obtainMessage(MESSAGE_REVERSI_GAME_OVER), gameOverDelay);
				}
            
		       	madeMove = true;
        }
		
		return madeMove;
	}
    
    

	public ReversiGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReversiGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns the engine's state code unchanged, which is EGameContinues (0) while play goes on.
	 */
	public int getGameOverState() {
		
		int gameState = eng_testGameState();
		
		if (gameState != 0) {
			return gameState;
		}
		
		return 0;
	}
	
	//	-1: undecided
	public int getWinner() {
		
		int gameState = eng_testGameState();
		
		switch (gameState) {
		
			case ReversiGridView.EGameHomeWin:			return 0;
			case ReversiGridView.EGameHomeWinOnResign:	return 0;			
			case ReversiGridView.EGameOppWin:			return 1;
			case ReversiGridView.EGameOppWinOnResign:	return 1;
			case ReversiGridView.EGameDraw:				return 2;
			
		}

		return -1;
	}

	@Override
	public boolean isGameOver() {
		return (getWinner() != -1);
	}

	public boolean isBoardLocked() {
		return m_boardLocked;
	}

	@Override
	protected void onFocusChanged(boolean gotFocus, int direction, Rect previouslyFocusedRect) {
				
		mHasFocus = gotFocus;
		
        invalidate();

        if (this.gridDefinition != null)
        {
        	if (viewAccessMode == MODE_GAMEPLAY)
        	{
		        if (!isBoardLocked())
		            refreshBoardState(false);
        	}
        }
	}
	
	
    /**
     * Binds the widgets, loads the native engine, lays out the 10 x 10 grid, then starts a default
     * match with a human as black against the computer at strength 30. The board stays locked
     * until unlockBoard is called.
     */
    public boolean initView(Handler refHandler, Button undoButton, ImageView thinkingAnim, FrameLayout info1, FrameLayout info2, TextView score1, TextView score2, boolean showAids, boolean isDemo, boolean isMatch, boolean isBoardEditorMode, int boardType, int pieceType, boolean paidVersion) {

    	InitGridBaseView(refHandler);
		
		System.loadLibrary("reversifree-engine");
		
		mMoveHistory = new byte[256];
		
		m_boardLocked = true;
		
		m_undoButton = undoButton;
		
    	m_info1		 = info1;
    	m_info2		 = info2;
    	m_score1	 = score1;
    	m_score2	 = score2;
    	m_showAids	 = showAids;
    	m_thinkingAnim = thinkingAnim;
    	m_inactiveBoard = isBoardEditorMode;
    	m_boardType = boardType;
    	m_pieceType = pieceType;
    	m_paidVersion = paidVersion;
		
		defineGrid(basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
				
		mViewInitialised = true;
        
		mKeepSelectionAfterPointerPress = true;
		mTouchBooleanOnConsume = false;
		
		setUpNewMatch(0, 30, 0);
	
		return true;
    }

	@Override
    public int gameSpecificDragFunction(short xPos, short yPos)
    {	
    	return 1;
    }
    
    @Override
    public int gameSpecificFinishDrag(short xPos, short yPos)
    {	
    	return 0;
    }
    
    @Override
    public boolean gameSpecificIsLegalDragTarget(int actualID)
    {	
    	return false;
    }
	/**
	 * demoPlayGame -1 makes both sides the computer; 0 gives a human black against computer white;
	 * 1 gives computer black against human white; any other value gives two humans. A fresh engine
	 * game is then started.
	 */
	public void setUpNewMatch(int demoPlayGame, int AIStrength, int AIStyle) {
		
		switch (demoPlayGame) {
			
		case -1:	// demo
	        	m_playerType[0] = PLAYER_CPU;
	        	m_playerType[1] = PLAYER_CPU;
	        	break;
			
		case 0:
	        	m_playerType[0] = PLAYER_HUMAN;
	        	m_playerType[1] = PLAYER_CPU;
	        	break;
			
		case 1:
	        	m_playerType[1] = PLAYER_HUMAN;
	        	m_playerType[0] = PLAYER_CPU;
	        	break;
		
		default:
	        	m_playerType[0] = PLAYER_HUMAN;
	        	m_playerType[1] = PLAYER_HUMAN;
	        	break;
	        	
		}

		m_AIStrength	= AIStrength;
		m_AIStyle		= AIStyle;

		setUpNewGame();
	}
	
	
	public boolean	isHumanPlayer(int colour) {
		return (m_playerType[colour] != PLAYER_CPU);
	}
	
	public boolean	isTwoPlayerGame() {
		// PLAYER_HUMAN is 0 and PLAYER_CPU is 1, so a sum of 0 means two humans and 1 means
		// exactly one computer.
		return (m_playerType[0] + m_playerType[1] == 0);
	}
	
	public boolean	isSinglePlayerGame() {
		return (m_playerType[0] + m_playerType[1] == 1);
	}

	public boolean userWonVsAI() {
		
		if (isSinglePlayerGame()) {
			
			int gameState = eng_testGameState();
			
			// A human playing index 1 (white) wins when the opposition result comes up, and a
			// human as index 0 (black) wins with the home result. userLostVsAI uses the opposite
			// pairing.
			if (m_playerType[1] == PLAYER_HUMAN && (gameState == EGameOppWin || gameState == EGameOppWinOnResign))
				return true;
			
			if (m_playerType[0] == PLAYER_HUMAN && (gameState == EGameHomeWin || gameState == EGameHomeWinOnResign))
				return true;
		}
		
		return false;
	}
	
	public boolean userLostVsAI() {
		if (isSinglePlayerGame()) {
			
			int gameState = eng_testGameState();
			
			if (m_playerType[0] == PLAYER_HUMAN && (gameState == EGameOppWin || gameState == EGameOppWinOnResign))
				return true;
			
			if (m_playerType[1] == PLAYER_HUMAN && (gameState == EGameHomeWin || gameState == EGameHomeWinOnResign))
				return true;
		
			
		}
		return false;
	}
	
	public boolean userDrawVsAI() {
		
		if (isSinglePlayerGame()) {
			
			int gameState = eng_testGameState();
			
			if (gameState == EGameDraw)
				return true;
				
		}
		
		return false;
	}
	
	public boolean	isDemo() {
		
		return (m_playerType[0] == PLAYER_CPU && m_playerType[1] == PLAYER_CPU);
	}
	
	public void setUpNewGame() {
		
		// The elapsed time is passed as the engine's seed, cut to int, so each new game gets a
		// different seed.
		eng_initNewGame((int)SystemClock.elapsedRealtime());
		
     	m_hintSquare				= -1;

		mHighlightedID		= -1;
		
		this.mPieceSelected = false;
		
        this.mTimeIntoMove = 0;
        
        // put selection square dead-centre for KB control
        m_selectorX = 4;
        m_selectorY = 4;

	}
	
	@Override
	public void cleanUpGridBaseView() {
		
		// Stops animations and bitmaps first, then the search. forceAIStop ends the search loop
		// after its current engine step, and interrupt wakes the thread if it is blocked.
		this.clearAllDraggingAndAnimation();
		handlerCleanUp();
  
		clearAllBitmaps();
		
		if (m_currentAIThread != null) {
			forceAIStop();
			Thread moribund = m_currentAIThread;
			m_currentAIThread = null;
			moribund.interrupt();
			m_aiThinking = false;
		}
			
		if (mActivityHandler != null) {
			
			// clear out any pending handler messages (causes leaks otherwise)...
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_MOVE);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_FRAME);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_ALPHA);
			mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_CUSTOM);
			mActivityHandler.removeMessages(MESSAGE_REVERSI_GAME_OVER);
			mActivityHandler.removeMessages(MESSAGE_REVERSI_MATCH_OVER);
			mActivityHandler.removeMessages(MESSAGE_REVERSI_PIECE_SFX);
			mActivityHandler.removeMessages(MESSAGE_REVERSI_READY_FOR_ACTION);
			mActivityHandler.removeMessages(MESSAGE_REVERSI_AI_MOVE_FOUND);
			mActivityHandler.removeMessages(MESSAGE_REVERSI_SWISH_SFX);
		}
		
		// With the handler gone, a search thread that reads it after this posts nothing, because
		// it checks for null.
		mActivityHandler = null;

	}
    
    /**
     * Starts a background search for a computer move, or for a hint when findHint is true. Hints
     * always search at strength 20 with style 0, so they never show the thinking animation, which
     * appears only from strength 23 up. Returns false without searching when it is the human's
     * turn and no hint was asked for.
     */
    public boolean findAIMove(boolean findHint) {
    	
    	int strength;
    	int style;
    	
    	// this really shouldn't happen if the code is well-written, but just in case...
		if (!isAIMove() && !findHint)
			return false;
    	
    	m_animateMoveType = ANIMATION_TYPE_STANDARD;
    	
		if (findHint) {
			
			// Redraws the board before the hint search begins, so the board is current while the
			// search runs.
			refreshBoardState(true);
			
	    	m_animateHintPauseDone = false;
			m_animateMoveType = ANIMATION_TYPE_HINT;
	    	strength = 20;	// probably about right
	    	style = 0;
		}
		else {
			strength 	= m_AIStrength;
			style 		= m_AIStyle;
		}


		// Keyboard focus is taken away during the search; playAIMove gives it back unless the game
		// is a demo or the board is inactive.
		setFocusable(false);

		if (m_thinkingAnim != null) {
			
			if (strength >= 23) {
				m_thinkingAnim.setVisibility(View.VISIBLE);
				
				AnimationDrawable frameAnimation =
			           (AnimationDrawable) m_thinkingAnim.getDrawable();
				
				if (frameAnimation != null) {
					// Stopping before starting makes the thinking animation restart from its first
					// frame.
					frameAnimation.stop();
		        
					frameAnimation.start();
				}
			}
		}

		// take strength and style kicking off search thread...

		final int strength_final = strength;
		final int style_final = style;

		m_currentAIThread = new Thread() {
        	public void run() {

        		m_aiThinking 	= true;
        		m_aiForceStop	= false;
        		m_abandonSearch = false;
        		
        		// eng_generateAIMove_Start sets up the search, and each
        		// eng_generateAIMove_Continue call advances it until it returns true, which gives
        		// the loop a chance to check the stop flags between steps.
        		eng_generateAIMove_Start(strength_final, style_final);
        		
        		for (;;) {
        			
	        		if (eng_generateAIMove_Continue())
	        			break;
        			
	        		if (m_aiForceStop)
	        			break;
	        		
	        		if (m_abandonSearch)
	            		break;
        		}
        		
        		m_aiThinking = false;
        		m_aiForceStop = false;
        		
        		// should never happen, but just in case...
        		Handler handler = mActivityHandler;
        		if (handler != null) {
        			if (!m_abandonSearch) {
		        		handler.sendMessage(handler.obtainMessage(MESSAGE_REVERSI_AI_MOVE_FOUND));
        			}
        		}

        		m_abandonSearch = false;
        	}
        };

        m_currentAIThread.start();

		return true;
    }
    
    public void forceAIStop() {
    	m_aiForceStop = true;
    }
    
    /**
     * Ends the search without a result message and hides the thinking animation; used when the
     * user acts while a hint is being searched.
     */
    public void abandonAISearch() {
    	
    	m_abandonSearch = true;
    	
		if (m_thinkingAnim != null) {
			
			AnimationDrawable frameAnimation =
		           (AnimationDrawable) m_thinkingAnim.getDrawable();
			
			if (frameAnimation != null) {
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
		}

    }
    
    // true if the last move in history was made by the player who is to move now
    public boolean cpuHasHadTwoMovesInARow() {
    	
		if (isAIMove() && !isDemo()) {
					
			if (this.eng_getCurrentMoveInHistory() > 0) {
				// The history entry before the current position holds [square, player]; its player
				// is compared with the side to move.
				mMoveData = this.eng_getMoveFromHistory(this.eng_getCurrentMoveInHistory() - 1);
				
				if (mMoveData[1] == eng_getCurrentPlayer())
					return true;
			}
		}
		
		return false;
	}
    
	/**
	 * Collects the finished search result, which the engine returns for move index -1. For a hint
	 * it marks the square and fades a floater of the mover's colour from alpha 255 to 56;
	 * otherwise it plays the move through gameSpecificMakeMove.
	 */
	public boolean playAIMove() {
		
		int [] aiMove = eng_getMoveData(-1);
		
		m_animateMoveInfo = aiMove;
		
		m_hintSquare = -1;
				
		if (m_animateMoveType == ANIMATION_TYPE_HINT) {
			
			m_hintSquare = aiMove[0];
			
		}
					
    	if (m_thinkingAnim != null) {
			
			AnimationDrawable frameAnimation =
		           (AnimationDrawable) m_thinkingAnim.getDrawable();
			
			if (frameAnimation != null) {
				
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);				
			}
		}
    	
		if (!isDemo() && !m_inactiveBoard)
			setFocusable(true);
 
 		if (m_animateMoveType == ANIMATION_TYPE_HINT) {

	    	int [] pieceImages = pieceImages_1;
	    	
	    	if (m_pieceType == 1)
	    		pieceImages = pieceImages_2;
	    	if (m_pieceType == 2)
	    		pieceImages = pieceImages_3;
	    	if (m_pieceType == 3)
	    		pieceImages = pieceImages_4;

			loadBaseImage(m_animateMoveInfo[0], -1);
			
			loadFloaterImage(m_animateMoveInfo[0], pieceImages[eng_getCurrentPlayer()], (short) eng_getCurrentPlayer());
		
			// Only the hint square is animated; gameSpecificGetNextAnimation then adds the hold
			// that keeps it on screen.
			setBeingAnimated_SquareID(m_animateMoveInfo[0]);

			setupAnimation_Alpha(255, 56, ANIMATION_FRAME_FLOATER, 3, 10 * 80, false);
		
 		} else {
        	gameSpecificMakeMove(false);
 		}
		
		return true;
	}
	
	public short [] currentPositions = new short[8];
	
    public final short shifts[] = {1, 11, 10, 9, -1, -11, -10, -9};
	
   	public final short basicBoardIDs[][] = {
   			
   			{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
   			{-1,11,12,13,14,15,16,17,18,-1},
   			{-1,21,22,23,24,25,26,27,28,-1},
   			{-1,31,32,33,34,35,36,37,38,-1},
   			{-1,41,42,43,44,45,46,47,48,-1},
   			{-1,51,52,53,54,55,56,57,58,-1},
   			{-1,61,62,63,64,65,66,67,68,-1},
   			{-1,71,72,73,74,75,76,77,78,-1},
   			{-1,81,82,83,84,85,86,87,88,-1},
   			{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},

   	};
   	

   	public final short basicBoardEstateX[][] = {
   			
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   			{12,76,76,76,76,76,76,76,76,12},
   	};
   	
   	public final short basicBoardEstateY[][] = {
   			
   			{ 12,12,12,12,12,12,12,12,12,12 },
   			{ 76,76,76,76,76,76,76,76,76,76 },
   			
   			{ 76,76,76,76,76,76,76,76,76,76 },
   			{ 76,76,76,76,76,76,76,76,76,76 },
   			{ 76,76,76,76,76,76,76,76,76,76 },
   			{ 76,76,76,76,76,76,76,76,76,76 },
   			{ 76,76,76,76,76,76,76,76,76,76 },
   			{ 76,76,76,76,76,76,76,76,76,76 },
   			{ 76,76,76,76,76,76,76,76,76,76 },
   			
   			{ 12,12,12,12,12,12,12,12,12,12 },
   	};
    
	public boolean 	isMatchOver() {
	
		return (isGameOver());
	}
	
	
	public boolean lastMoveWasAHint() {
		
		return (m_animateMoveType == ANIMATION_TYPE_HINT);	
	}
	
	/**
	 * Undoes moves until a human is to move or the history is empty. For example, with black human
	 * and white computer at history 4, it removes white's move 3 and black's move 2 and stops at
	 * history 2 with black to move. In a demo, isAIMove is always true, so it rewinds to the
	 * start.
	 */
	public void rewindSingleMove(boolean removeHighlight) {
		
		if (viewAccessMode != MODE_GAMEPLAY) {
			return;
		}
		
		if (eng_getCurrentMoveInHistory() <= 0) {
			return;
		}

		if (removeHighlight)
			mHighlightedID		= -1;
		
		do {
			eng_rewindSingleMove();
			this.refreshBoardState(false);
			
			mHighlightedID		= -1;
			m_hintSquare 		= -1;
			mPieceSelected 		= false;
						
			// A search still running for the old position then posts no result.
			this.m_abandonSearch = true;
			
			// give KB the selected item
			resetDpadSelection();
		}
		while (isAIMove() && eng_getCurrentMoveInHistory() > 0 );

	}
	
	public boolean isHumanPieceMove() {
		
		return (!isGameOver() && !isAIMove());
	}
	
	/**
	 * True only while a hint search runs on a human turn; touches and keys use this to abandon the
	 * hint first.
	 */
	public boolean isHintThinkingInProgress() {
		
		return (m_aiThinking && isHumanPieceMove() && m_animateMoveType == ANIMATION_TYPE_HINT);
	}
	
	@Override
	public void refreshBoardState(boolean validateWholeEngineData) {

		// On the first call only, every frame of both flip sequences is loaded through square 45;
		// clearGridSquareTempData and the piece loop that follow then redraw the real board.
		if (mFirstTimeRender) {
		
			int [] animRef = pieceAnimation_w_1;
			int [] animRef2 = pieceAnimation_b_1;

	    	if (m_pieceType == 1) {
    			animRef = pieceAnimation_w_2;
    			animRef2 = pieceAnimation_b_2;
	    	}
			
	    	if (m_pieceType == 2) {
	        	animRef = pieceAnimation_w_3;
	        	animRef2 = pieceAnimation_b_3;
	    	}
			
	    	if (m_pieceType == 3) {
	        	animRef = pieceAnimation_w_4;
	        	animRef2 = pieceAnimation_b_4;
	    	}
	        	
        	for( int i = 0; i < animRef.length; i++ ) {
       		
        		this.loadFloaterImage(45, animRef[i], (short) -1);
                this.loadFloaterImage(45, animRef2[i], (short) -1);
           }
			
			mFirstTimeRender = false;
		}		
		
		this.clearGridSquareTempData();
			
		// Paid builds offer board types 0 to 5 and free builds 0 to 3; any other value falls to
		// board_06 in both. In the free set, type 2 uses board_05.
		if (m_paidVersion) {
	
			switch (m_boardType) {
			
				case 0:		loadBackgroundImage(R.drawable.board);		break;
				case 1:		loadBackgroundImage(R.drawable.board_alt);	break;
				case 2:		loadBackgroundImage(R.drawable.board_03);	break;
				case 3:		loadBackgroundImage(R.drawable.board_04);	break;
				case 4:		loadBackgroundImage(R.drawable.board_05);	break;
					
				default:	
				case 5:		loadBackgroundImage(R.drawable.board_06);	break;
			}
			
		} else {
			switch (m_boardType) {
			
				case 0:		loadBackgroundImage(R.drawable.board);		break;
				case 1:		loadBackgroundImage(R.drawable.board_alt);	break;
				case 2:		loadBackgroundImage(R.drawable.board_05);	break;
					
				default:
				case 3:		loadBackgroundImage(R.drawable.board_06);	break;
				
			}
		}
						
		m_currentLegalMoveCount = this.eng_generateLegalMoves();
    	
    	int [] pieceImages = pieceImages_1;
    	
    	if (m_pieceType == 1)
    		pieceImages = pieceImages_2;
    	if (m_pieceType == 2)
    		pieceImages = pieceImages_3;
    	if (m_pieceType == 3)
    		pieceImages = pieceImages_4;
		
        for(int i = 1; i <= 8; i++ ) {
        	for(int j = 1; j <= 8; j++ ) {
            		
            	int piece = eng_getPieceOnBoard(i * 10 + j);
            		
        		if (piece != EPieceNone) {
					loadFloaterImage(i * 10 + j, pieceImages[piece], (short) piece);
        		}
        		
        		if (i * 10 + j == m_hintSquare) {

        			loadBaseImage(i * 10 + j, R.drawable.highlight_hint);
        		}
        	}
        }
		
        // Legal moves are marked only for a human turn with aids on. The hint square keeps the
        // hint highlight, so it does not turn into a plain legal-move mark.
        if (m_showAids && !isDemo() && !isAIMove()) {
	        for (int i = 0; i < m_currentLegalMoveCount; i++) {
	        	
				mMoveData = eng_getMoveData(i);
				
				// should never be the AI-recommended move, but you never know...
				if (mMoveData[0] == m_hintSquare) {
					
					loadBaseImage(mMoveData[0], R.drawable.highlight_hint);
				}
				else {
					loadBaseImage(mMoveData[0], R.drawable.highlight_legal_move);
				}
	        }
        }
        
        if (m_info1 != null && m_info2 != null) {
        	
        	// shadow marks the player to move
        	if (this.eng_getCurrentPlayer() != 0) {
        		m_info1.setBackgroundDrawable(null);
        		m_info2.setBackgroundResource(R.drawable.player_info_shadow_right);
        	}
        	else {
        		m_info2.setBackgroundDrawable(null);
        		m_info1.setBackgroundResource(R.drawable.player_info_shadow_left);
        	}
	        
	        // scores[0] goes to the left (black) panel and scores[1] to the right, matching the
	        // shadow sides set above.
	        int [] scores = this.eng_getScore();

	        m_score1.setText(String.valueOf(scores[0]));
	        m_score2.setText(String.valueOf(scores[1]));
        }
        
        if (m_undoButton != null) {
	        boolean canUndo = true;
	        
	        // Undo is offered only in gameplay mode and with at least one move in history, the
	        // same checks rewindSingleMove makes.
	        if (viewAccessMode != MODE_GAMEPLAY)
	            canUndo = false;
	        
	        if (this.eng_getCurrentMoveInHistory() <= 0)
	        	canUndo = false;
	        
	        m_undoButton.setVisibility(canUndo ? View.VISIBLE : View.INVISIBLE);
	        m_undoButton.setEnabled(canUndo);
        }
        
        if (this.mHasFocus && !this.isGameOver()) {
        	
        	int square = m_selectorX + m_selectorY * 10;
        	
			loadBaseImage(square, R.drawable.highlight_dpad_light);
        }
               
        invalidate();
	}

	@Override
	public void postRefreshGridPositionsSpecific(int width, int height) {
		
		// more drawing here if needed
	}

	@Override
	public boolean selectPieceFromPointer(short newPosX, short newPosY) {
	    
		if (isGameOver() || m_boardLocked || m_inactiveBoard)
			return false;
		
	    if (isHintThinkingInProgress())
	    	abandonAISearch();

	    GridSquareBase_Timer square = getSquareFromPointer(newPosX, newPosY);
		
		if (square != null) {
			
			if (isHumanPieceMove()) {
			
				m_currentLegalMoveCount = eng_generateLegalMoves();
			
				for (int i = 0; i < m_currentLegalMoveCount; i++) {
		        	
					int [] move = eng_getMoveData(i);
					
					m_animateMoveInfo = move;
					
					if (move[0] == square.id) {
						
						m_animateMoveType = ANIMATION_TYPE_STANDARD;
						gameSpecificMakeMove(false);
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Clears selection state after a hint has been shown and redraws, which removes the hint
	 * highlight once m_hintSquare is -1.
	 */
	public void 	resetAfterHint() {
		
		mHighlightedID		= -1;
		mPieceSelected	= false;
		
		refreshBoardState(false);
		
		resetDpadSelection();
	}

    @Override
    public boolean 	onKeyDown(int keyCode, KeyEvent event) {

    	// While viewAccessMode is not MODE_GAMEPLAY, every key is consumed and the board ignores input.
    	if (viewAccessMode != MODE_GAMEPLAY)
    		return true;

    	switch (event.getAction()) {
    		
    	case KeyEvent.ACTION_DOWN:
    		break;
    		
    	// non-down presses ignored for now
    	case KeyEvent.ACTION_MULTIPLE:
    	case KeyEvent.ACTION_UP:
    		return true;
    	}

    	if (this.isGameOver() || m_boardLocked || m_inactiveBoard)
    		return true;
    	
	    if (isHintThinkingInProgress())
	    	abandonAISearch();
    	
    	switch(keyCode) {
    		
    	case KeyEvent.KEYCODE_DPAD_CENTER:
        	
        	m_currentLegalMoveCount = eng_generateLegalMoves();
            
        	// The cursor square is the column plus the row times ten, for example cursor (3, 6)
        	// gives square 63.
        	int wantedPos = m_selectorX + m_selectorY*10;
        	
			for (int i = 0; i < m_currentLegalMoveCount; i++) {
	        	
				int [] move = eng_getMoveData(i);
					        	
				m_animateMoveInfo = move;
				
				if (move[0] == wantedPos) {
					
					m_animateMoveType = ANIMATION_TYPE_STANDARD;
					gameSpecificMakeMove(false);
					return true;
				}
			}
			
			// An illegal square is not consumed here, so the parent class handles the key.
			break;	// check parent handling for dpad and keyboard

    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		// Each arrow key moves the cursor only within 1 to 8; at the edge the key falls
    		// through to the parent class.
    		if (m_selectorX > 1) {
    			m_selectorX -= 1;
    			refreshBoardState(false);
    			return true;
    		}
    		break;
    		
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		if (m_selectorX < 8) {
    			m_selectorX += 1;
    			refreshBoardState(false);
    			return true;
    		}
    		break;	
    		
    	case KeyEvent.KEYCODE_DPAD_UP:
    		if (m_selectorY > 1) {
    			m_selectorY -= 1;
    			refreshBoardState(false);
    			return true;
    		}
    		break;
    		
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		if (m_selectorY < 8) {
    			m_selectorY += 1;
    			refreshBoardState(false);
    			return true;
    		}
    		break;	
    	}

    	return super.onKeyDown(keyCode, event);
    }
    
    public void resetDpadSelection() {

        if (isDemo())
        	return;

		setFocusable(true);
		requestFocus();
    }
    
    /**
     * True when the game has ended on an unlocked, interactive, non-demo board.
     */
    public boolean 	inGameOverPausedState() {
    	return (isGameOver() && !m_boardLocked && !m_inactiveBoard && !isDemo());
    }
    
    
    public void setTextView(TextView scoreText) {
    }
    
    public void unlockBoard() {
    	
    	m_boardLocked = false;
    }
    
    /**
     * In a demo both sides are the computer, so every turn counts as an AI move; otherwise the
     * player to move is looked up in m_playerType.
     */
    public boolean 		isAIMove() {
    	
    	if (isDemo())
    		return true;
    	
    	int currentPlayer = eng_getCurrentPlayer();
    	
    	return (m_playerType[currentPlayer] == PLAYER_CPU);
    }
    
    public void		updateScoresAndStats() {
    	
    	if (!isGameOver())
    		return;
    	
    	
    }

    
    /**
     * Big-endian encoding, most significant byte first: 300 gives {0, 0, 1, 44}.
     */
    public final static byte[] 	intToByteArray(int value) {
		
    	return new byte[] {
    	        (byte)(value >>> 24),
    	        (byte)(value >>> 16),
    	        (byte)(value >>> 8),
    	        (byte)value};
    }
	
	/**
	 * Reverses intToByteArray. Only the first byte keeps its sign, so {-1, -1, -1, -1} decodes
	 * back to -1. The array must hold at least 4 bytes.
	 */
	public final static int 	byteArrayToInt(byte[] b) {
		
        return (b[0] << 24)
                + ((b[1] & 0xFF) << 16)
                + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
    }
	
    @Override
    public void onSizeChangedSpecific(int w, int h) {
    	
		// no keyboard focus on demo or inactive boards
		if (isDemo() || m_inactiveBoard)
			setFocusable(false);
	}
	
	@Override
	public int getMaxBitmaps() {
		
		// Upper bound on images for this board, matching the 100 entries of the 10 x 10 grid.
		return 100;
	}
	
	
	public boolean	IsGameSavableNow() {
		
		return (viewAccessMode == MODE_GAMEPLAY);
	}
	
	
	public boolean	IsGameInterruptibleNow() {
		
		return (viewAccessMode == MODE_GAMEPLAY && !isBoardLocked());
	}
	
	
	/**
	 * Writes the version byte, then five big-endian ints (black type, white type, strength, style,
	 * move count), then the whole 256-byte history buffer when the count is above 0. Square ids up
	 * to 88 fit in a signed byte. Returns false on a write error.
	 */
	public boolean	SaveCurrentGame(FileOutputStream outputStream) {
		
		try {

		    outputStream.write(SAVE_VERSION_NUMBER_GAME);
		    
		    outputStream.write(intToByteArray(m_playerType[0]));
		    outputStream.write(intToByteArray(m_playerType[1]));
		    
		    outputStream.write(intToByteArray(m_AIStrength));
		    outputStream.write(intToByteArray(m_AIStyle));
		    
		    int totalMoves = this.eng_getCurrentMoveInHistory();
		    
		    outputStream.write(intToByteArray(totalMoves));
		    
			for (int i = 0; i < totalMoves; i++) {
				
				mMoveData = eng_getMoveFromHistory(i);

	            // Each move takes two bytes, the square followed by the player who made it.
	            mMoveHistory[i * 2] = (byte) mMoveData[0];
	            mMoveHistory[i * 2 + 1] = (byte) mMoveData[1];
		    }

			if (this.eng_getCurrentMoveInHistory() > 0) {
				outputStream.write(this.mMoveHistory);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		    
		return true;
	}
	
	// gets passed an input stream object
	//
	public boolean	RestoreSavedGame(FileInputStream inputStream) {

		// Copies of the settings taken before reading, so an IOException can restore them.
		int []playerTypeBefore = m_playerType.clone();
		int AIStrengthBefore = m_AIStrength;
		int AIStyleBefore = m_AIStyle;

		try {
			
			byte []bbuffer = new byte[4];
			byte []bbuffer2 = new byte[1];
			
			inputStream.read(bbuffer2);
			
			byte fileVersion = bbuffer2[0];
			
			// Files from older or equal versions are accepted; a newer version is refused before
			// any settings change.
			if (fileVersion > SAVE_VERSION_NUMBER_GAME) {
				return false;
			}

		    inputStream.read(bbuffer);
		    m_playerType[0] = byteArrayToInt(bbuffer);
			    
		    inputStream.read(bbuffer);
		    m_playerType[1] = byteArrayToInt(bbuffer);
		    
		    inputStream.read(bbuffer);
		    m_AIStrength = byteArrayToInt(bbuffer);
		    
		    inputStream.read(bbuffer);
		    m_AIStyle = byteArrayToInt(bbuffer);
		    
		    inputStream.read(bbuffer);
		    
		    int totalMoves = byteArrayToInt(bbuffer);
		    
		    if (totalMoves > 0) {
		    	// Reads the full buffer back into mMoveHistory, matching the 256 bytes
		    	// SaveCurrentGame writes.
		    	inputStream.read(mMoveHistory);
		    }
		    
		    // The engine starts over and replays each saved move in order, so the restored
		    // position and history match the saved game.
		    setUpNewGame();
			
			for (int i = 0; i < totalMoves; i++) {			
				mMoveData[0] = mMoveHistory[i * 2];
				mMoveData[1] = mMoveHistory[i * 2 + 1];

				eng_playUserMove(mMoveData);
		    }
			
			this.mPieceSelected = false;
			
		} catch (IOException e) {
			e.printStackTrace();
			// A read that fails leaves the game as it was, with the player settings read so far
			// put back.
			m_playerType = playerTypeBefore;
			m_AIStrength = AIStrengthBefore;
			m_AIStyle = AIStyleBefore;
			return false;
		}

		return true;
	}


	@Override
	public void postAnimationRefreshBoardState(boolean validateWholeEngineData) {

		refreshBoardState(validateWholeEngineData);
		
	}
	
}
