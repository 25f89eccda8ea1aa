/*
 * Runs one turn-based battle as a per-frame state machine in which the owner calls update, render
 * and handleInput each frame, and the static byte state decides what each of them does. start sets
 * PHASE_LOAD, and loadStage then spreads resource and fighter setup over several update calls
 * before PHASE_TICK begins. In PHASE_TICK each fighter's speed is added to its tick until one
 * passes 5000 and takes a turn. Player turns pass through the command, skill or item menus and
 * target selection into walk, effect, skill or item phases, and enemy turns are chosen by
 * enemyTurn. setState records prevState and does the entry work for each phase. update checks for
 * victory and defeat each frame, endBattle writes results back to game.heroes and grants rewards,
 * and in PHASE_END unloadStage frees resources step by step and hands control back to the map
 * script.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen 
{
	GameCanvas game;
	/**
	 * Cursor image drawn above the unit being chosen or acting. It is loaded in load step 3 and
	 * dropped in unload step 2.
	 */
	public Image chooseImage;
	
	/**
	 * Lower and upper bounds passed to Gfx.randomInt to roll each randomly generated enemy's
	 * level.
	 */
	public static int[] randRange = new int[ 2 ];
	/**
	 * Image name for the battle backdrop. It is read once in load step 2, so it must be set before
	 * start for a battle to use it.
	 */
	public static String backgroundName = "fightbg01";
	
	/**
	 * Step counter for loadStage and unloadStage, which run one numbered step per update call and
	 * then increment it.
	 */
	int stepIndex;
	/**
	 * Vertical offset of the stripes on the loading screen. It advances 3 pixels per frame and
	 * wraps once past 60, the stripe period, so the pattern scrolls without a visible jump.
	 */
	int scrollOffset = 0;
	
	/**
	 * Every fighter, party members first and then enemies, kept in one list so render can sort and
	 * draw them by depth.
	 */
	Vector fighters;
	
	/**
	 * Pool of fighterTemplates indices that enemies are drawn from, either at random or, with
	 * fixedEnemies, by slot.
	 */
	public static int[] enemyIds;
	
	/**
	 * Home positions of enemy slots 0 to 2. When there are exactly two enemies, the loaders use
	 * rows 1 and 2 and leave row 0 empty.
	 */
	static int[][] enemySpawnPos = new int[][]
	{
		{ 68, 193 },
		{ 41, 209 },
		{ 45, 160 },
	};
	
	/**
	 * Home positions of party slots 0 to 2, used the same way: a two-member party takes rows 1 and
	 * 2.
	 */
	static int[][] playerSpawnPos = new int[][]
	{
		{ 185, 195 },
		{ 205, 213 },
		{ 206, 161 },
	};
	
	/**
	 * playerUnits and playerEffects are parallel arrays indexed by party slot. A null effect
	 * sprite marks a fighter that walks to its target, and a non-null one marks a fighter whose
	 * attack is played by that sprite at the target.
	 */
	Fighter[] playerUnits;
	Sprite[] playerEffects;
	/**
	 * Parallel enemy arrays with the same rule: a null effect sprite makes the enemy walk up to
	 * attack.
	 */
	Fighter[] enemyUnits;
	Sprite[] enemyEffects;
	
	/**
	 * Number of enemies. The caller sets it for map battles, and random encounters overwrite it in
	 * load step 5.
	 */
	int enemyCount = 0;
	
	/**
	 * When set, map-battle enemies after slot 0 take enemyIds[i] in slot order instead of random
	 * picks. endBattle clears it, so it holds for a single battle.
	 */
	static boolean fixedEnemies = false;
	
	/**
	 * True for map battles: escape is refused, slot 0 is the fixed enemyTypeIndex template and
	 * experience comes from expGain.
	 */
	boolean fromMap = false;
	/**
	 * fighterTemplates index of the fixed slot-0 enemy in map battles. dropLoot also compares
	 * against it to give that enemy the single weighted equipment drop.
	 */
	int enemyTypeIndex = 0;
	/**
	 * Flat experience each party member gets after winning a map battle.
	 */
	int expGain = 0;
	
	/**
	 * AI choice for the map battle's slot-0 enemy. Mode 0 may cast its skill, and any other value
	 * only makes plain attacks.
	 */
	int aiMode = 0;
	/**
	 * Counts the turns of the map battle's slot-0 enemy. loadStage starts it at -1, so the first
	 * such turn brings it to 0.
	 */
	int turnCounter = 0;
	
	/**
	 * Escape rule: a roll from Gfx.randomInt(0, 100) above escapeChance fails. canEscape false
	 * refuses escape outright, and escaped marks a successful escape for unloadStage.
	 */
	boolean canEscape = true;
	boolean escaped = false;
	int escapeChance = 70;
	
	/**
	 * Index of the unit whose turn it is. It indexes playerUnits in player phases and enemyUnits
	 * in enemy phases, so its meaning depends on state.
	 */
	int activeUnit = 0;
	/**
	 * Index of the chosen target. Depending on the phase and skill it points into enemyUnits or
	 * playerUnits.
	 */
	int targetUnit = 0;
	
	/**
	 * A walk to or from a target lasts frameDuration frames, and frameCounter counts them.
	 */
	int frameDuration = 7;
	int frameCounter = 0;
	
	/**
	 * Offset from a walker's home to its stop point beside the target. The approach subtracts
	 * moveDx / frameDuration each frame and the return adds it.
	 */
	int moveDx;
	int moveDy;
	
	/**
	 * One-shot sprites such as hit sparks. render draws and advances them and drops each one when
	 * its animation finishes.
	 */
	Vector hitEffects = new Vector();
	/**
	 * Floating number popups, each an int[5] of {digit sheet index, value, x, y, age}. render
	 * moves them and ages them out.
	 */
	Vector damageNumbers = new Vector();
	
	Image[] numberImages;
	
	/**
	 * Item menu, its description text, the count strings shown beside each entry and the chosen
	 * item id. itemEffectSkill picks which skill's sprites animate item use.
	 */
	DialogBox itemMenu;
	ProgressBar itemText;
	String[] itemCounts;
	int itemId = 0;
	int itemEffectSkill = 1;
	
	/**
	 * Skill playback state. skillFrame counts update ticks, and it is compared against
	 * skillEndFrame and the hitFrames entries, which prepareSkill has converted from sprite frames
	 * into ticks.
	 */
	DialogBox skillMenu;
	ProgressBar skillText;
	Sprite[] skillSprites;
	int skillEndFrame;
	int skillFrame = 0;
	int skillId = 0;
	int skillHitCount;
	int[] hitFrames;
	int skillTargetType = 0;
	
	/**
	 * Map script name and line saved in load step 1, so that a win or an escape resumes the script
	 * where the battle interrupted it.
	 */
	public String savedScript;
	public int savedScriptLine = 0;
	
	/**
	 * Scripts played once at battle start and at victory. Each is set to null after it starts, and
	 * the Played flags stop a second start.
	 */
	public String startScript;
	public String endScript;
	boolean startScriptPlayed;
	boolean endScriptPlayed;
		
	/**
	 * Images loaded in load step 2 and dropped in unload step 1.
	 */
	Image bgImage;
	Image activePanelImage;
	Image idlePanelImage;
	Image iconImage;
	Image commandLabelImage;
	Image barImage;
	Image frameImage;
	Image activeDigits;
	Image idleDigits;
	
	/**
	 * Animated sprites loaded in load step 2. glowSprite marks the selected command in the command
	 * menu.
	 */
	Sprite cursorSprite;
	Sprite glowSprite;
	
	/**
	 * Gold summed by dropLoot during endBattle, and whether the last battle was won. unloadStage
	 * reads won to choose which script to run.
	 */
	int goldGained = 0;
	boolean won = false;
	
	/**
	 * Battle phases. render's panel highlight relies on their numeric order, with player phases
	 * lying between PHASE_TICK and PHASE_SELECT_ALLY.
	 */
	final static byte 
		PHASE_LOAD = 0,
		PHASE_TICK = 1,
		PHASE_PLAYER_CMD = 2,
		PHASE_MOVE_ATTACK = 3,
		PHASE_PLAY_EFFECT = 4,
		PHASE_MOVE_RETURN = 5,
		PHASE_SKILL_MENU = 6,
		PHASE_PLAYER_SKILL = 7,
		PHASE_ITEM_MENU = 8,
		PHASE_ITEM_EFFECT = 9,
		PHASE_SELECT_ENEMY = 10,
		PHASE_SELECT_ALLY = 11,
		PHASE_ENEMY_TURN = 12,
		PHASE_ENEMY_MOVE_ATK = 13,
		PHASE_ENEMY_PLAY_EFFECT = 14,
		PHASE_ENEMY_MOVE_RETURN = 15,
		PHASE_ENEMY_SKILL = 16,
		PHASE_VICTORY_TEXT = 17,
		PHASE_END = 18;
		
	/**
	 * Current phase. It is static, so only one battle can be in progress at a time.
	 */
	static byte state;
	
	/**
	 * Top-left corner of the command menu. cmdIndex selects 0 skills, 1 items or 2 escape.
	 */
	int[] cmdMenuPos = new int[] { 60, 220 } ;
	int cmdIndex = 0;
	
	public BattleScreen( GameCanvas game )
	{
		this.game = game;
	}
			
	/**
	 * Must be called before update: it records the battle source and restarts the load sequence
	 * from step 0.
	 */
	final void start( boolean fromMap )
	{
		this.fromMap = fromMap;
		state = PHASE_LOAD;
		stepIndex = 0;
	}
	
	/**
	 * Advances the battle by one frame. The outcome checks run first, and then the current phase
	 * does its per-frame work.
	 */
	final void update()
	{
		// Load, end and victory-text phases skip the outcome checks, since the unit arrays may not
		// exist yet or the outcome is already decided.
		if ( state != PHASE_LOAD && state != PHASE_END && state != PHASE_VICTORY_TEXT )
		{
			boolean isVictory = true;
						
			// Victory needs every enemy dead and every living party member back in action 0, so
			// the win waits for the last attack animation to return to idle.
			for ( int i = 0; i < enemyUnits.length; i++ )if ( !enemyUnits[ i ].isDead ) isVictory = false;
			for ( int i = 0; i < playerUnits.length; i++ )if ( !playerUnits[ i ].isDead && playerUnits[ i ].action != 0 ) isVictory = false;
			
			if ( isVictory )
			{
				// When an end script exists, the first victory frame starts it and clears it. The
				// battle then ends once GameCanvas.scriptState reads 2. Without a script the
				// battle ends at once.
				if ( endScript != null && !endScriptPlayed )
				{
					game.startScript( endScript );
					endScriptPlayed = true;
					endScript = null;
				}
				else if ( endScript == null && !endScriptPlayed ) endBattle( true );
				else if ( endScript == null && endScriptPlayed && GameCanvas.scriptState == 2 ) endBattle( true );
			}
			
			// Defeat is checked in the same frame after victory and calls endBattle(false) once
			// every party member is dead.
			boolean isDefeat = true;
			
			for( int i = 0; i < playerUnits.length; i++ ) if( !playerUnits[ i ].isDead ) isDefeat = false;
			if( isDefeat ) endBattle( false );
		}
		
		switch ( state ) 
		{
		case PHASE_LOAD:
			loadStage();
			return;
		case PHASE_TICK:
			
			// The intro script is set in load step 1 only on the first battle of a game, and it
			// starts on the first tick frame.
			if ( startScript != null && !startScriptPlayed )
			{
				game.startScript( startScript );
				startScriptPlayed = true;
				startScript = null;
			}
			
			// Party members are scanned before enemies and the first unit to pass 5000 returns at
			// once, so a party member wins a tie and later units miss their increment that frame.
			// For example, speed 100 needs 51 frames, since 51 × 100 = 5100 > 5000. Action 6
			// fighters do not gain tick.
			for ( int i = 0; i < playerUnits.length; i++ )
			{
				if ( playerUnits[ i ].action == 6 ) continue;
				
				playerUnits[ i ].tick += playerUnits[ i ].speed;
				
				if ( playerUnits[ i ].tick > 5000 )
				{
					// Buff countdowns advance at the start of the unit's own turn, before tick is
					// reset.
					tickStatus( playerUnits[ i ] );
					playerUnits[ i ].tick = 0;
					activeUnit = i;
					setState( PHASE_PLAYER_CMD );
					return;
				}
			}
			
			// Enemies gain tick even in action 6, but an enemy in action 6 is never given a turn.
			for ( int i = 0; i < enemyUnits.length; i++ )
			{
				enemyUnits[ i ].tick += enemyUnits[ i ].speed;
				
				if ( enemyUnits[ i ].tick > 5000 && enemyUnits[i].action != 6 )
				{
					tickStatus( enemyUnits[ i ] );
					enemyUnits[ i ].tick = 0;
					activeUnit = i;
					setState( PHASE_ENEMY_TURN );
					return;
				}
			}
			
			return;
		// Menu phases wait for handleInput to change the phase.
		case PHASE_PLAYER_CMD:					
			return;
		case PHASE_SKILL_MENU:
			return;
		case PHASE_ITEM_MENU:
			return;
		case PHASE_VICTORY_TEXT:
			
			// The reward messages from endBattle are queued in game.logList, and the battle closes
			// only once they have all been shown.
			if ( game.logList.size() == 0 ) setState( PHASE_END );
			
			return;
		case PHASE_END:
			
			// One unload step runs per frame until unloadStage hands control back to the game.
			unloadStage();
			return;
		case PHASE_MOVE_ATTACK:
			
			// The approach moves by whole-pixel steps, and the snap at the last frame absorbs the
			// integer-division remainder. For example, moveDx 100 over 7 frames moves 14 per
			// frame, which is 98, and the snap adds the last 2.
			frameCounter++;
			
			playerUnits[ activeUnit ].posX -= moveDx / frameDuration;
			playerUnits[ activeUnit ].posY -= moveDy / frameDuration;
			
			if ( frameCounter == frameDuration )
			{
				playerUnits[ activeUnit ].posX = playerUnits[ activeUnit ].homeX - moveDx;
				playerUnits[ activeUnit ].posY = playerUnits[ activeUnit ].homeY - moveDy;
				
				setState( PHASE_PLAY_EFFECT );
				return;
			}
			
			return;
		case PHASE_PLAY_EFFECT:
		{
			// An attacker with an effect sprite deals magicAttack versus magicDefense damage when
			// the effect reaches a hit frame. Otherwise attack versus defense damage lands on the
			// attacker's own hit frame.
			if ( playerEffects[ activeUnit ] != null )
			{
				if ( playerEffects[ activeUnit ].atHitFrame() )
				{
					int atkAmount = randomDamage( playerUnits[ activeUnit ].magicAttack, enemyUnits[ targetUnit ].magicDefense );
					damageEnemy( targetUnit, atkAmount, playerEffects[ activeUnit ].getHitCount(), playerUnits[ activeUnit ].critChance );
				}
			}
			else
			{
				if ( playerUnits[ activeUnit ].atHitFrame() )
				{
					int atkAmount = randomDamage( playerUnits[ activeUnit ].attack, enemyUnits[ targetUnit ].defense );
					damageEnemy( targetUnit, atkAmount, playerUnits[ activeUnit ].getHitCount(), playerUnits[ activeUnit ].critChance );					
				}
			}
			
			// When a walker's attack animation ends, it walks home. A fighter with an effect
			// sprite instead returns to idle and waits for the effect to finish.
			if ( playerUnits[ activeUnit ].isFinished() )
			{
				if ( playerEffects[ activeUnit ] == null ) setState( PHASE_MOVE_RETURN );
				else playerUnits[ activeUnit ].setAction( 0 );
			}
			
			if ( playerEffects[ activeUnit ] != null && playerEffects[ activeUnit ].isFinished() )
			{
				setState( PHASE_TICK );
				return;
			}
			
			return;
		}
		case PHASE_MOVE_RETURN:
			
			frameCounter++;
			
			// The return walk mirrors the approach, and the final snap restores the exact home
			// position.
			playerUnits[ activeUnit ].posX += moveDx / frameDuration;
			playerUnits[ activeUnit ].posY += moveDy / frameDuration;
			
			if ( frameCounter == frameDuration )
			{
				playerUnits[ activeUnit ].posX = playerUnits[ activeUnit ].homeX;
				playerUnits[ activeUnit ].posY = playerUnits[ activeUnit ].homeY;
				
				setState( PHASE_TICK );
				return;
			}
			
			return;
		case PHASE_PLAYER_SKILL:
		case PHASE_ENEMY_SKILL:
			
			// Both sides share one skill routine, and updateSkill reads state to tell caster and
			// target sides apart.
			updateSkill();
			return;
		case PHASE_ITEM_EFFECT:
			
			// Only the first effect sprite is polled, since every item-effect sprite is loaded
			// from the same animation and started together. useItem then applies the item and
			// consumes it.
			if ( skillSprites[0].isFinished() )
			{
				useItem( itemId );
				setState( PHASE_TICK );
				return;
			}
			
			return;
		case PHASE_ENEMY_MOVE_ATK:
			
			frameCounter++;
			
			// setState negated moveDx for enemies, so the same subtraction used for party members
			// moves an enemy rightward toward the party.
			enemyUnits[ activeUnit ].posX -= moveDx / frameDuration;
			enemyUnits[ activeUnit ].posY -= moveDy / frameDuration;
			
			if ( frameCounter == frameDuration )
			{
				enemyUnits[ activeUnit ].posX = enemyUnits[ activeUnit ].homeX - moveDx;
				enemyUnits[ activeUnit ].posY = enemyUnits[ activeUnit ].homeY - moveDy;
				
				setState( PHASE_ENEMY_PLAY_EFFECT );
				return;
			}
			
			return;
		case PHASE_ENEMY_MOVE_RETURN:
			
			frameCounter++;
			
			enemyUnits[ activeUnit ].posX += moveDx / frameDuration;
			enemyUnits[ activeUnit ].posY += moveDy / frameDuration;
			
			if ( frameCounter == frameDuration )
			{
				enemyUnits[ activeUnit ].posX = enemyUnits[ activeUnit ].homeX;
				enemyUnits[ activeUnit ].posY = enemyUnits[ activeUnit ].homeY;
				
				setState( PHASE_TICK );
				return;
			}
			
			return;
		case PHASE_ENEMY_PLAY_EFFECT:
		{
			if ( enemyEffects[ activeUnit ] != null )
			{
				if ( enemyEffects[ activeUnit ].atHitFrame() )
				{
					// Enemy attacks use attack against defense even when an effect sprite plays
					// them, unlike the party's magic-stat path.
					int atkAmount = randomDamage( enemyUnits[ activeUnit ].attack, playerUnits[targetUnit].defense );
					damagePlayer( targetUnit, atkAmount, enemyEffects[ activeUnit ].getHitCount(), enemyUnits[ activeUnit ].critChance );
				}
			}
			else
			{
				if ( enemyUnits[ activeUnit ].atHitFrame() )
				{
					int atkAmount = randomDamage( enemyUnits[ activeUnit ].attack, playerUnits[targetUnit].defense );
					damagePlayer( targetUnit, atkAmount, enemyUnits[ activeUnit ].getHitCount(), enemyUnits[ activeUnit ].critChance );					
				}
			}
			
			if ( enemyUnits[ activeUnit ].isFinished() )
			{
				if ( enemyEffects[ activeUnit ] == null ) setState( PHASE_ENEMY_MOVE_RETURN );
				else enemyUnits[ activeUnit ].setAction( 0 );
			}
			
			if ( enemyEffects[ activeUnit ] != null && enemyEffects[ activeUnit ].isFinished() )
			{
				setState( PHASE_TICK );
				return;
			}
			
			return;
		}
		case PHASE_ENEMY_TURN:
			
			enemyTurn();
			
			return;
		}
	}
	
	/**
	 * Draws the loading screen, or the backdrop, depth-sorted fighters, party panels, phase header
	 * and popups. Drawing a fighter also advances its animation, so animation speed follows the
	 * render rate.
	 */
	final void render( Graphics g )
	{
		if ( state == PHASE_LOAD || state == PHASE_END )
		{
			// During load and unload only the scrolling striped screen with its text in the
			// bottom-right corner is drawn.
			scrollOffset += 3;
			
			if ( scrollOffset > 60 ) scrollOffset = 0;
			
			g.setColor( 0 );
			g.fillRect( 0, 0, 240, 320 );
			
			// Seven pairs of 30-pixel bands, starting 60 pixels above the screen, cover the full
			// 320-pixel height at every scroll offset.
			for ( int i = 0; i < 7; i++ )
			{
				g.setColor( 0x001a2a );
				g.fillRect( 0, i * 60 - 60 + scrollOffset, 240, 30 );
				g.setColor( 0x0e3144 );
				g.fillRect( 0, i * 60 - 30 + scrollOffset, 240, 30 );
			}
			
			g.setColor( 255, 164, 15 );
			
			int txtColor = 0xffa40f;
			String s = "载入中...";
			
			Gfx.drawOutlinedString( g, s, 240 - GameCanvas.font.stringWidth( s ), 320 - GameCanvas.font.getHeight() - 10, txtColor, 0);
			
			return;
		}
		
		g.setClip( 0, 0, 240, 320 );
		g.setColor( 0 );
		g.fillRect( 0, 0, 240, 320 );
		
		// The backdrop is hidden during skill phases, so skill animations play over black.
		if ( state != PHASE_PLAYER_SKILL && state != PHASE_ENEMY_SKILL )
		{
			Gfx.drawImage( g, bgImage, 0, 0, 0 );
			Gfx.drawImage( g, bgImage, 0, -10, 0 );
		}
		
		// zorder ends up sorted by posY ascending through pairwise swaps, so lower units are drawn
		// later and overlap those behind them.
		int[] zorder = new int[ fighters.size() ];
		
		for ( int i = 0; i < zorder.length; i++ )zorder[ i ] = i; 
		
		for ( int i = 0; i < zorder.length - 1; i++ )
		{
			for ( int j = i + 1; j < zorder.length; j++ )
			{
				if ( ( (Sprite) fighters.elementAt( zorder[ i ] ) ).posY > ( (Sprite) fighters.elementAt( zorder[ j ] ) ).posY )
				{
					int t = zorder[ i ];
					zorder[ i ] = zorder[ j ];
					zorder[ j ] = t;
				}
			}
		}
		
		for ( int i = 0; i < zorder.length; i++ )
		{
			// Dead fighters whose templateId is above 2 are hidden entirely. Dead fighters with
			// templateId 0 to 2 are still drawn.
			if ( ( (Fighter) fighters.elementAt( zorder[ i ] ) ).isDead && ( (Fighter) fighters.elementAt( zorder[ i ] ) ).templateId > 2 ) continue;
			
			( (Sprite) fighters.elementAt( zorder[ i ] ) ).draw( g );
			( (Sprite) fighters.elementAt( zorder[ i ] ) ).update();
			
			if ( ( (Sprite) fighters.elementAt( zorder[ i ] ) ).kind == 1 )
			{
				// The HP bar sits above living fighters not in action 3. Its height comes from the
				// first frame of the current action, so it does not move as the animation plays.
				if ( !( (Fighter) fighters.elementAt( zorder[ i ] ) ).isDead && ( (Fighter) fighters.elementAt( zorder[ i ] ) ).action != 3 )
				{
					int x = ( (Fighter) fighters.elementAt( zorder[ i ] ) ).posX - 15;
					short frame = ( (Fighter) fighters.elementAt( zorder[ i ] ) ).data.anims[ ( (Fighter) fighters.elementAt( zorder[ i ] ) ).action ].frameIdx[ 0 ];
					int y = ( (Fighter) fighters.elementAt( zorder[ i ] ) ).posY - 
							( (Fighter) fighters.elementAt( zorder[ i ] ) ).data.getFrame( ( (Fighter) fighters.elementAt( zorder[ i ] ) ).data.frames[ frame ], 
																((Fighter) fighters.elementAt( zorder[ i ] ) ).facingRight ).height - 5;
					
					( (Fighter) fighters.elementAt( zorder[ i ] ) ).getSize();
					// The fill is the HP percent scaled to the bar's 29 inner pixels. For example,
					// hp 50 of 200 gives 25% and 25 × 29 / 100 = 7 pixels.
					int lineLen = ( ( (Fighter) fighters.elementAt( zorder[ i ] ) ).hp * 100 / ( (Fighter) fighters.elementAt( zorder[ i ] ) ).maxHp )* 29 / 100;
					// The clip is widened so bars above units near the screen edge are not cut
					// off.
					g.setClip( 0, 0, 500, 500 );
					
					g.setColor( 0xffaa00 );
					g.drawRect( x, y - 4, 29 + 1, 3 + 1 );
					g.setColor( 0xff0000 );
					g.fillRect( x + 1, y - 4 + 1, lineLen, 3 );
										
					// Buff markers are 6-pixel squares 7 pixels apart above the bar: red for crit,
					// yellow for defense, blue for magic defense and magenta for magic attack.
					if ( ( (Fighter) fighters.elementAt( zorder[ i ] ) ).critBuffTurns > 0 )
					{
						g.setColor( 0xff0000 );
						g.fillRect( x + 1, y -4 -7, 6, 6 );
					}
					if ( ( (Fighter) fighters.elementAt( zorder[ i ] ) ).defBuffTurns > 0 )
					{
						g.setColor( 0xffff00 );
						g.fillRect( x + 1 + 7, y -4 -7, 6, 6 );
					}
					if ( ( (Fighter) fighters.elementAt( zorder[ i ] ) ).mdefBuffTurns > 0 )
					{
						g.setColor( 0xff );
						g.fillRect( x + 1 + 14, y -4 -7, 6, 6 );
					}
					if ( ( (Fighter) fighters.elementAt( zorder[ i ] ) ).matkBuffTurns > 0 )
					{
						g.setColor( 0xff00ff );
						g.fillRect( x + 1 + 21, y -4 -7, 6, 6 );
					}
				}
			}
		}
		
		// When GameCanvas.state is 6, the panels, header and popups below are not drawn this
		// frame.
		if( GameCanvas.state == 6 ) return;
		
		// Each party member gets an 80-pixel panel, so three fill the 240-pixel width.
		for ( int i = 0; i < playerUnits.length; i++ )
		{
			Gfx.fillAlphaRect( g, 2010092315, 0 + i * 80, 253, 80, 67 );
			
			int type = playerUnits[i].templateId;
			
			// The highlighted panel is shown only during player phases 2 to 10, which are the
			// phases where activeUnit indexes playerUnits.
			if ( i == activeUnit && state < PHASE_SELECT_ALLY && state > PHASE_TICK )
			{				
				Gfx.drawRegion( g, activePanelImage, type * 80, 0, 80, 67, 0, 0 + i * 80, 253 );
				// Bars are 56 pixels at full value. For example, hp 30 of 120 draws 56 × 30 / 120
				// = 14 pixels. The source row of barImage selects the bar colour.
				Gfx.drawRegion( g, barImage, 0, 6, 56 * playerUnits[i].hp / playerUnits[i].maxHp, 6, 0, 19 + i * 80, 298 );
				Gfx.drawRegion( g, barImage, 0, 0, 56 * playerUnits[i].mp / playerUnits[i].maxMp, 6, 0, 19 + i * 80, 311 );
				
				Gfx.drawFraction( g, activeDigits, 6, playerUnits[i].hp, playerUnits[i].maxHp, 0 + i * 80 + 45, 290 );
				Gfx.drawFraction( g, activeDigits, 6, playerUnits[i].mp, playerUnits[i].maxMp, 0 + i * 80 + 45, 305 );
			}
			else
			{
				Gfx.drawRegion( g, idlePanelImage, type * 80, 0, 80, 67, 0, 0 + i * 80, 253 );
				Gfx.drawRegion( g, barImage, 0, 12, 56 * playerUnits[i].hp / playerUnits[i].maxHp, 6, 0, 19 + i * 80, 298 );
				Gfx.drawRegion( g, barImage, 0, 12, 56 * playerUnits[i].mp / playerUnits[i].maxMp, 6, 0, 19 + i * 80, 311 );
				
				Gfx.drawFraction( g, idleDigits, 6, playerUnits[i].hp, playerUnits[i].maxHp, 0 + i * 80 + 45, 290 );
				Gfx.drawFraction( g, idleDigits, 6, playerUnits[i].mp, playerUnits[i].maxMp, 0 + i * 80 + 45, 305 );
			}
		}
		
		Gfx.fillAlphaRect( g, 2010092315, 0, 0, 240, 28 );
		Gfx.drawFrame( g, frameImage, 6, 6, 8403200, 0, 0, 240, 28, false );
		
		g.setClip( 0, 0, 240, 320 );
		
		int color = 0xffffff;
		String text;
		
		// Both branches leave the header colour white.
		if ( state == PHASE_ENEMY_SKILL || state == PHASE_PLAYER_SKILL ) color = 0xffffff;
		
		switch ( state ) 
		{
		case PHASE_TICK:
			text = "战斗进行中";
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			break;
		case PHASE_PLAYER_CMD:
			text = "选择行动内容";
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			// The cursor sits above the active unit's sprite and bobs 3 pixels with the parity of
			// bobFrame.
			Gfx.drawImage( g, chooseImage, playerUnits[activeUnit].posX - chooseImage.getWidth() / 2, 
						   playerUnits[activeUnit].posY - playerUnits[activeUnit].getSize().height - chooseImage.getHeight() - ( playerUnits[activeUnit].bobFrame % 2 * 3 ), 0 );
			
			Gfx.fillAlphaRect( g, 2010092315, cmdMenuPos[ 0 ], cmdMenuPos[ 1 ], 100, 28 );
			Gfx.drawFrame( g, frameImage, 6, 6, 8403200, cmdMenuPos[ 0 ], cmdMenuPos[ 1 ], 100, 28, false );
			
			// The selected command's icon is raised 13 pixels above the others and shows its label
			// underneath.
			for ( int i = 0; i < 3; i++ )
			{
				if( i == cmdIndex )
				{
					Gfx.drawRegion( g, iconImage, 20 * i, 0, 20, 19, 0, cmdMenuPos[ 0 ] + 30 * i + 10, cmdMenuPos[ 1 ] - 8 );
					Gfx.drawRegion( g, commandLabelImage, 30 * i, 0, 30, 12, 0, cmdMenuPos[ 0 ] - 5 + 30 * i + 10, cmdMenuPos[ 1 ] + 12 );
				}
				else
				{
					Gfx.drawRegion( g, iconImage, 20 * i, 0, 20, 19, 0, cmdMenuPos[ 0 ] + 30 * i + 10, cmdMenuPos[ 1 ] + 5 );
				}
			}
			
			glowSprite.draw( g, cmdMenuPos[ 0 ] + 15 + cmdIndex * 30, cmdMenuPos[ 1 ] + 10, false );
			glowSprite.update();
			
			break;
			
		case PHASE_MOVE_ATTACK:
		case PHASE_MOVE_RETURN:
			
			text = playerUnits[ activeUnit ].name;
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			break;
		case PHASE_PLAY_EFFECT:
			
			text = playerUnits[ activeUnit ].name;
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			playerUnits[ activeUnit ].draw( g );
			
			if ( playerEffects[ activeUnit ] != null && playerUnits[ activeUnit ].action == 0 )
			{
				playerEffects[ activeUnit ].draw( g );
				playerEffects[ activeUnit ].update();
			}
			
			break;
		case PHASE_SKILL_MENU:
			
			text = "技能";
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			Gfx.drawPanel( g, GameCanvas.panelFrameImage, 9, 9, 0xffda8e, skillMenu.x - 5, skillMenu.y - 5, skillMenu.width + 10, skillMenu.height + 10 );
			skillMenu.draw( g );
			
			g.setClip( 0, 0, 240, 320 );
			Gfx.drawBox( g, skillMenu.x - 5, skillMenu.y + skillMenu.height + 5, skillMenu.width + 10, 80, 0x5a4542, 0x371c18, false );		
			
			// The description is rebuilt only when the selection moves, using lastIndex as the
			// cache key. Text taller than 70 pixels is restyled with a 70-pixel limit.
			if ( skillText.lastIndex != skillMenu.selectedIndex )
			{
				skillText.lastIndex = skillMenu.selectedIndex;
				skillText.setColors( 0, 0xffffff, 0x03141f );
				
				int unit = playerUnits[activeUnit].templateId;
				int unitIndex = game.findRoleIndex( unit );
				
				// Menu position maps straight to learnedSkills, which matches the order used to
				// build the menu in setState.
				skillText.setText( GameCanvas.describeSkill( game.heroes[unitIndex].learnedSkills[ skillMenu.selectedIndex ] ), skillMenu.width - 10 );
				
				if ( skillText.getTextHeight() >= 70 ) skillText.setStyle( 0, 0xffffff, 0x03141f, 70 );
			}
			
			skillText.draw( g, skillMenu.x + 5, skillMenu.y + skillMenu.height + 5 + 5 );
			
			break;
		case PHASE_ENEMY_SKILL:
		case PHASE_PLAYER_SKILL:
			
			text = GameCanvas.skills[ skillId ].name;
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			renderSkillAnim( g );
			
			break;
		case PHASE_ITEM_MENU:
			
			text = "物品";
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			Gfx.drawPanel( g, GameCanvas.panelFrameImage, 9, 9, 0xffda8e, itemMenu.x - 5, itemMenu.y - 5, itemMenu.width + 10, itemMenu.height + 10 );
			itemMenu.drawList( g, 10, itemCounts );
			
			g.setClip( 0, 0, 240, 320 );
			Gfx.drawBox( g, itemMenu.x - 5, itemMenu.y + itemMenu.height + 5, itemMenu.width + 10, 80, 0x5a4542, 0x371c18, false );		
			
			if ( itemText.lastIndex != itemMenu.selectedIndex )
			{
				itemText.lastIndex = itemMenu.selectedIndex;
				itemText.setColors( 0, 0xffffff, 0x03141f );
				// Menu position indexes GameCanvas.bag.items directly, because the menu was built
				// in bag order.
				itemText.setText( GameCanvas.items[ ( (PartyMember) GameCanvas.bag.items.elementAt( itemMenu.selectedIndex ) ).id ].description, itemMenu.width - 10 );
				
				if ( itemText.getTextHeight() >= 70 ) itemText.setStyle( 0, 0xffffff, 0x03141f, 70 );
			}
			
			itemText.draw( g, itemMenu.x + 5, itemMenu.y + itemMenu.height + 5 );
			
			break;
		case PHASE_ITEM_EFFECT:
			
			// For all-party items, sprites over dead members still advance but are not drawn, so
			// every sprite stays on the same frame.
			for ( int i = 0; i < skillSprites.length; i++ )
			{					
				if( skillTargetType == 1 && playerUnits[ i ].isDead )
				{
					skillSprites[ i ].update();
				}
				else
				{
					skillSprites[ i ].update();
					skillSprites[ i ].draw( g );
				}					
			}
			
			break;
		case PHASE_SELECT_ENEMY:
		{
			// Enemies with level above 0 show their level number. The map battle's fixed enemy has
			// level -1 and shows fixed text instead.
			if ( enemyUnits[ targetUnit ].level > 0 )
				text = "等级：" + enemyUnits[ targetUnit ].level + "   " + enemyUnits[ targetUnit ].name;
			else
				text = "等级：\u9ab7\u9ac5   " + enemyUnits[ targetUnit ].name;
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			// Single-target and self skills mark one enemy, while target type 1 marks every living
			// enemy.
			if ( skillTargetType == 0 || skillTargetType == 2 )
			{					
				Gfx.drawImage( g, chooseImage, 
							   enemyUnits[targetUnit].posX - chooseImage.getWidth() / 2, 
							   enemyUnits[targetUnit].posY - enemyUnits[targetUnit].getSize().height - chooseImage.getHeight() - ( enemyUnits[targetUnit].bobFrame % 2 * 3 ), 0 );				
			}
			else if ( skillTargetType == 1 )
			{
				for ( int i = 0; i < enemyUnits.length; i++ )
				{
					if ( enemyUnits[i].isDead ) continue;
					
					Gfx.drawImage( g, chooseImage, 
								   enemyUnits[i].posX - chooseImage.getWidth() / 2, 
								   enemyUnits[i].posY - enemyUnits[i].getSize().height - chooseImage.getHeight() - ( enemyUnits[i].bobFrame % 2 * 3 ), 0 );					
				}
			}
			
			break;
		}
		case PHASE_SELECT_ALLY:
		{
			text = playerUnits[ targetUnit ].name;
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			// Ally selection marks one member, or every living member for group effects.
			if ( skillTargetType == 0 || skillTargetType == 2 )
			{					
				Gfx.drawImage( g, chooseImage, 
							   playerUnits[targetUnit].posX - chooseImage.getWidth() / 2, 
							   playerUnits[targetUnit].posY - playerUnits[targetUnit].getSize().height - chooseImage.getHeight() - ( playerUnits[targetUnit].bobFrame % 2 * 3 ), 0 );				
			}
			else if ( skillTargetType == 1 )
			{
				for ( int i = 0; i < playerUnits.length; i++ )
				{
					if ( playerUnits[i].isDead ) continue;
					
					Gfx.drawImage( g, chooseImage, 
								   playerUnits[i].posX - chooseImage.getWidth() / 2, 
								   playerUnits[i].posY - playerUnits[i].getSize().height - chooseImage.getHeight() - ( playerUnits[i].bobFrame % 2 * 3 ), 0 );					
				}
			}
			
			break;
		}
		case PHASE_ENEMY_MOVE_ATK:
		case PHASE_ENEMY_MOVE_RETURN:
			
			text = enemyUnits[ activeUnit ].name;
			
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			break;
		case PHASE_ENEMY_PLAY_EFFECT:
			
			text = enemyUnits[ activeUnit ].name;
			g.setColor( color );
			g.drawString( text, ( 240 - GameCanvas.font.stringWidth( text ) ) / 2, 5, 0 );
			
			enemyUnits[ activeUnit ].draw( g );
			if ( enemyEffects[ activeUnit ] != null && enemyUnits[ activeUnit ].action == 0 )
			{
				enemyEffects[ activeUnit ].draw( g );
				enemyEffects[ activeUnit ].update();
			}
			
			break;
		}
		
		// Finished sprites are removed during the loop, and i-- keeps the next element from being
		// skipped.
		for ( int i = 0; i < hitEffects.size(); i++ )
		{
			( (Sprite) hitEffects.elementAt( i ) ).draw( g );
			( (Sprite) hitEffects.elementAt( i ) ).update();
			
			if ( ( (Sprite) hitEffects.elementAt( i ) ).isFinished() ) hitEffects.removeElementAt( i-- );
		}
		
		// Each popup drifts 2 pixels right and 3 pixels up per frame, and its age in slot 4
		// removes it once it passes 10.
		for ( int i = 0; i < damageNumbers.size(); i++ )
		{
			int type = ( (int[]) damageNumbers.elementAt( i ) )[ 0 ];
			int num = ( (int[]) damageNumbers.elementAt( i ) )[ 1 ];
			int x = ( (int[]) damageNumbers.elementAt( i ) )[ 2 ] += 2;
			int y = ( (int[]) damageNumbers.elementAt( i ) )[ 3 ] -= 3;
			
			( (int[]) damageNumbers.elementAt( i ) )[ 4 ]++;
			
			if ( ( (int[]) damageNumbers.elementAt( i ) )[ 4 ] > 10 ) damageNumbers.removeElementAt( i-- );
			
			// Sheet 3 is drawn with 11 in place of 9 in the third argument.
			if ( type == 3 )Gfx.drawNumber( g, numberImages[ type ], 11, 1, num, x, y );
			else Gfx.drawNumber( g, numberImages[ type ], 9, 1, num, x, y );
		}
	}
	
	/**
	 * Reads keys for the menu and targeting phases. Other phases ignore input.
	 */
	final void handleInput()
	{
		switch ( state ) 
		{
		case PHASE_PLAYER_CMD:
			
			// Up and down wrap around the three commands.
			if ( Input.isUpPressed() )
			{
				cmdIndex--;
				if ( cmdIndex < 0 ) cmdIndex = 2;
			}
			
			if ( Input.isDownPressed() )
			{
				cmdIndex++;
				if ( cmdIndex > 2 ) cmdIndex = 0;
			}
			
			if ( Input.isConfirmPressed() )
			{
				switch ( cmdIndex ) 
				{
				case 0:
					
					setState( PHASE_SKILL_MENU );
					return;
				case 1:
					
					setState( PHASE_ITEM_MENU );
					return;
				case 2:
					
					// Escape succeeds when the roll is at or below escapeChance. A failure shows a
					// message and loses the turn, because tick was already reset. When canEscape
					// is false the menu stays open and the turn is kept.
					int chance = Gfx.randomInt( 0, 100 );
					
					if ( !canEscape )
					{
						game.showText( "头目战无法逃跑", 0, true );
					}
					else if ( chance > escapeChance )
					{
						game.showText( "逃跑失败", 0, true );
						setState( PHASE_TICK );
					}
					else
					{
						// escaped makes unloadStage resume the saved map script rather than run
						// /end.s, and endBattle(false) grants no rewards.
						escaped = true;
						endBattle( false );
					}
					
					return;
				}
			}
			
			return;
		case PHASE_SKILL_MENU:
			
			skillMenu.update();
			
			if ( Input.isConfirmPressed() )
			{
				// MP is only checked here. It is spent when the target is confirmed, so cancelling
				// target selection costs nothing.
				int unit = playerUnits[ activeUnit ].templateId;
				int unitIndex = game.findRoleIndex( unit );
				
				int skill = game.heroes[ unitIndex ].learnedSkills[ skillMenu.selectedIndex ];
				
				if ( playerUnits[ activeUnit ].mp < GameCanvas.skills[ skill ].mpCost )
				{
					game.showText( "内力不足", 0, true );
					return;
				}
				else
				{
					skillId = skill;
					skillTargetType = GameCanvas.skills[ skill ].targetType;
				}
				
				// Skill kinds 0 and 1 target enemies. Every other kind goes to ally selection.
				if ( GameCanvas.skills[ skill ].kind < 2 )
				{
					setState( PHASE_SELECT_ENEMY );
					return;
				}
				
				setState( PHASE_SELECT_ALLY );
				
				return;
			}
			
			if ( Input.isCancelPressed() )
			{
				setState( PHASE_PLAYER_CMD );
				return;
			}
			
			return;
		case PHASE_ITEM_MENU:
			
			itemMenu.update();
			
			if ( Input.isConfirmPressed() )
			{
				itemId = ( (PartyMember) GameCanvas.bag.items.elementAt( itemMenu.selectedIndex ) ).id;
				
				// Item target 0 is one ally and target 1 is the whole party. Any other target
				// value leaves skillTargetType unchanged.
				if ( GameCanvas.items[ itemId ].target == 0 ) skillTargetType = 0;
				else if ( GameCanvas.items[ itemId ].target == 1 ) skillTargetType = 1;
				
				setState( PHASE_SELECT_ALLY );
				
				return;
			}
			
			if ( Input.isCancelPressed() )
			{
				setState( PHASE_PLAYER_CMD );
				return;
			}
			
			return;
		case PHASE_SELECT_ENEMY:
			
			// Left and right cycle through the enemy slots and skip dead ones. The loop needs at
			// least one living enemy to end.
			if ( Input.isLeftPressed() )
			{
				do
				{
					targetUnit--;
					if ( targetUnit < 0 )targetUnit = enemyUnits.length - 1;
				}
				while( enemyUnits[ targetUnit ].isDead );
				
				return;
			}
			
			if ( Input.isRightPressed() )
			{
				do
				{
					targetUnit++;
					if ( targetUnit > enemyUnits.length - 1 )targetUnit = 0;
				}
				while( enemyUnits[ targetUnit ].isDead );
				
				return;
			}
			
			if ( Input.isConfirmPressed() )
			{
				// prevState tells which menu led here: from the command phase the unit attacks
				// directly, and from the skill menu the skill's MP is paid and it is cast.
				if ( prevState == PHASE_PLAYER_CMD )
				{
					if ( playerEffects[ activeUnit ] != null )
					{
						setState( PHASE_PLAY_EFFECT );
						return;
					}
					
					setState( PHASE_MOVE_ATTACK );
					return;
				}
				else if ( prevState == PHASE_SKILL_MENU )
				{
					playerUnits[ activeUnit ].mp -= GameCanvas.skills[ skillId ].mpCost;
					setState( PHASE_PLAYER_SKILL );
					return;
				}
				
				return;
			}
			
			if ( Input.isCancelPressed() )
			{
				// Cancelling returns to the menu that opened targeting, and re-entering it
				// rebuilds that menu.
				setState( prevState );
				return;
			}
			
			return;
		case PHASE_SELECT_ALLY:
			
			if ( Input.isLeftPressed() )
			{
				// Self-only effects keep the target on the caster.
				if( skillTargetType == 2 ) return;
				
				// Cycling stops at the next living ally, or at any ally when a reviving skill
				// (kind 4) or item (kind 1) is in use, so dead members can be picked.
				do
				{
					targetUnit--;
					if ( targetUnit < 0 ) targetUnit = playerUnits.length - 1;
					if( !playerUnits[ targetUnit ].isDead ) return;
					if( prevState == PHASE_SKILL_MENU && GameCanvas.skills[ skillId ].kind == 4 ) return;
					if( prevState == PHASE_ITEM_MENU && GameCanvas.items[ itemId ].kind == 1 ) return;
				}
				while( true );
			}
			
			if ( Input.isRightPressed() )
			{
				if( skillTargetType == 2 ) return;
				
				do
				{
					targetUnit++;
					if ( targetUnit > playerUnits.length - 1 ) targetUnit = 0;
					if( !playerUnits[ targetUnit ].isDead ) return;
					if( prevState == PHASE_SKILL_MENU && GameCanvas.skills[ skillId ].kind == 4 ) return;
					if( prevState == PHASE_ITEM_MENU && GameCanvas.items[ itemId ].kind == 1 ) return;
				}
				while( true );
			}
			
			if ( Input.isConfirmPressed() )
			{		
				if ( prevState == PHASE_SKILL_MENU )
				{	
					// A revive on a living target is refused with a message, and targeting stays
					// open.
					if( !playerUnits[ targetUnit ].isDead && GameCanvas.skills[ skillId ].kind == 4 ) 
					{
						game.showText( "这个同学还活着", 0, true );
						return;
					}
					
					playerUnits[ activeUnit ].mp -= GameCanvas.skills[ skillId ].mpCost;
					setState( PHASE_PLAYER_SKILL );
					return;
				}
				else if ( prevState == PHASE_ITEM_MENU )
				{
					if( !playerUnits[ targetUnit ].isDead && GameCanvas.items[ itemId ].kind == 1 ) 
					{
						game.showText( "这个同学还活着", 0, true );
						return;
					}
					
					setState( PHASE_ITEM_EFFECT );
					return;
				}
				
				return;
			}
			
			if ( Input.isCancelPressed() )
			{
				setState( prevState );
				return;
			}
			
			return;
		}
	}
	
	static byte prevState;
	
	/**
	 * Changes the phase and runs its entry setup. prevState changes only on a real change, so
	 * re-entering the same phase keeps the earlier value that the cancel paths rely on.
	 */
	private void setState( byte newState )
	{	
		if( state != newState ) prevState = state;
		
		state = newState;
		
		switch ( state ) 
		{
		case PHASE_TICK:
		{
			// Returning to ticking puts the unit that just acted back into its idle action 0.
			if( prevState == PHASE_PLAY_EFFECT || prevState == PHASE_MOVE_RETURN ) 
			{
				playerUnits[ activeUnit ].setAction( 0 );
			}
			
			if( prevState == PHASE_ENEMY_PLAY_EFFECT || prevState == PHASE_ENEMY_MOVE_RETURN ) 
			{
				enemyUnits[ activeUnit ].setAction( 0 );
			}
			
			return;
		}
		case PHASE_PLAYER_CMD:				
			
			// After backing out of a submenu the cursor stays on the chosen command. A fresh turn
			// starts it on skills. A nested call with prevState set to a menu phase also keeps it.
			if( prevState == PHASE_SKILL_MENU || prevState == PHASE_ITEM_MENU ) return;
			else cmdIndex = 0;
			
			return;
		case PHASE_MOVE_ATTACK:	
			
			frameCounter = 0;
			
			playerUnits[ activeUnit ].setAction( 1 );
			
			// The stop point puts the attacker's left edge against the target's right edge. For
			// example, a party member at 185 with width 40 and an enemy at 68 with width 40 give
			// (185 - 20) - (68 + 20) = 77, and moveDy 195 - 193 = 2.
			moveDx = ( playerUnits[ activeUnit ].homeX - playerUnits[ activeUnit ].getSize().width / 2 ) - 
					( enemyUnits[ targetUnit ].homeX + enemyUnits[ targetUnit ].getSize().width / 2 );
			moveDy = playerUnits[ activeUnit ].homeY - enemyUnits[ targetUnit ].homeY;
				
			return;
		case PHASE_PLAY_EFFECT:
			
			// Action 3 is the attack animation. An effect sprite is restarted over the target's
			// middle height.
			playerUnits[ activeUnit ].setAction( 3 );
			
			if ( playerEffects[ activeUnit ] != null )
			{
				playerEffects[ activeUnit ].setAction( 0 );
				playerEffects[ activeUnit ].posX = enemyUnits[targetUnit].homeX;
				playerEffects[ activeUnit ].posY = enemyUnits[targetUnit].homeY - 
										enemyUnits[targetUnit].getSize().height / 2;
			}
			
			return;
		case PHASE_MOVE_RETURN:
			
			frameCounter = 0;
			
			playerUnits[ activeUnit ].setAction( 2 );
			
			// Recomputes the same offset as the approach, so the return walk covers exactly the
			// distance walked out.
			moveDx = ( playerUnits[ activeUnit ].homeX - playerUnits[ activeUnit ].getSize().width / 2 ) - 
					( enemyUnits[ targetUnit ].homeX + enemyUnits[ targetUnit ].getSize().width / 2 );
			moveDy = playerUnits[ activeUnit ].homeY - enemyUnits[ targetUnit ].homeY;
			
			return;
		case PHASE_SKILL_MENU:
		{
			int unit = playerUnits[ activeUnit ].templateId;
			int unitIndex = game.findRoleIndex( unit );
			
			// With no learned skills, a message is shown and control returns to the command menu.
			// That nested setState makes prevState PHASE_SKILL_MENU, so cmdIndex is kept.
			if ( game.heroes[ unitIndex ].learnedCount == 0 )
			{
				game.showText( "没有技能", 0, true );
				setState( PHASE_PLAYER_CMD );
				return;
			}
			
			// Menu entries follow learnedSkills order, which handleInput and render depend on when
			// mapping selectedIndex back to a skill.
			String[] skillStr = new String[ game.heroes[ unitIndex ].learnedCount ];
			
			for ( int i = 0; i < skillStr.length; i++ ) skillStr[ i ] = GameCanvas.skills[ game.heroes[ unitIndex ].learnedSkills[i] ].name;
			
			skillMenu.setItems( skillStr, 3, 120, false );
			skillText.setColors( 0, 0xffffff, 0x03141f );
			skillText.setText( GameCanvas.describeSkill( game.heroes[unitIndex].learnedSkills[ 0 ] ), skillMenu.width - 10 );
			
			if ( skillText.getTextHeight() >= 70 ) skillText.setStyle( 0, 0xffffff, 0x03141f, 70 );
			skillText.lastIndex = skillMenu.selectedIndex;
			
			return;
		}
		case PHASE_PLAYER_SKILL: 
			
			// Offensive skills (kind below 2) put the caster in its casting action 4, and support
			// skills leave its pose unchanged.
			if ( GameCanvas.skills[ skillId ].kind < 2 ) playerUnits[ activeUnit ].setAction( 4 );
			
			prepareSkill();
			
			return;
		case PHASE_ITEM_MENU:
		{
			int unit = playerUnits[ activeUnit ].templateId;
			game.findRoleIndex( unit );
			
			String[] itemStr = null;
			
			// An empty bag shows a message and returns to the command menu with the cursor kept.
			if( GameCanvas.bag.items.size() == 0 )
			{
				game.showText( "没有道具", 0, true );
				setState( PHASE_PLAYER_CMD );
				return;
			}				
			else
			{
				itemStr = new String[ GameCanvas.bag.items.size()];
			}
			
			itemCounts = null;
			
			// Counts are turned into strings for itemMenu.drawList, in the same bag order as the
			// names.
			itemCounts = new String[ GameCanvas.bag.items.size() ];
			
			for ( int i = 0; i < itemStr.length; i++ )
			{
				itemStr[ i ] = GameCanvas.items[ ( (PartyMember) GameCanvas.bag.items.elementAt( i ) ).id ].name;
				itemCounts[ i ] = ( (PartyMember) GameCanvas.bag.items.elementAt( i ) ).count + "";
			}
			
			itemMenu.setItems( itemStr, 3, 120, false );
			
			itemText.setColors( 0, 0xffffff, 0x03141f );
			itemText.setText( GameCanvas.items[ ( (PartyMember) GameCanvas.bag.items.elementAt( itemMenu.selectedIndex ) ).id ].description, itemMenu.width - 10 );
			
			if ( itemText.getTextHeight() >= 70 ) itemText.setStyle( 0, 0xffffff, 0x03141f, 70 );
			itemText.lastIndex = itemMenu.selectedIndex;
			
			return;
		}
		case PHASE_ITEM_EFFECT: 
						
			// Sprites from an earlier skill or item are released before new ones are built.
			if ( skillSprites != null )
			{
				for ( int i = 0; i < skillSprites.length; i++ )skillSprites[ i ].release();
				
				skillSprites = null;
			}
			
			// A single-target item gets one sprite at the chosen ally. A group item gets one
			// sprite per party slot, indexed like playerUnits, which render relies on to skip dead
			// members.
			if ( skillTargetType == 0 )
			{
				skillSprites = new Sprite[ 1 ];
				
				skillSprites[ 0 ] = new Sprite();
				// Every item plays the animation of skills[itemEffectSkill], whatever the item is.
				skillSprites[ 0 ].load( GameCanvas.skills[ itemEffectSkill ].spriteA, GameCanvas.skills[ itemEffectSkill ].spriteB, GameCanvas.skills[ itemEffectSkill ].spriteC );
				skillSprites[ 0 ].posX = playerUnits[ targetUnit ].homeX;
				skillSprites[ 0 ].posY = playerUnits[ targetUnit ].homeY;
			}
			else if ( skillTargetType == 1 )
			{
				skillSprites = new Sprite[ playerUnits.length ];
				
				for ( int i = 0; i < skillSprites.length; i++ )
				{
					skillSprites[ i ] = new Sprite();
					skillSprites[ i ].load( GameCanvas.skills[ itemEffectSkill ].spriteA, GameCanvas.skills[ itemEffectSkill ].spriteB, GameCanvas.skills[ itemEffectSkill ].spriteC );
					skillSprites[ i ].posX = playerUnits[ i ].homeX;
					skillSprites[ i ].posY = playerUnits[ i ].homeY;
				}
			}
			
			return;
		case PHASE_SELECT_ENEMY: 
		
			// Self-target skills aim at index activeUnit. Otherwise the first enemy that is
			// neither dead nor in action 6 becomes the default target, and if none qualifies
			// targetUnit keeps its old value.
			if ( skillTargetType == 2)
			{
				targetUnit = activeUnit;
					
				return;
			}
			else
			{
				for ( int i = 0; i < enemyUnits.length; i++ )
				{
					if ( enemyUnits[ i ].isDead ) continue;
					if ( enemyUnits[ i ].action == 6 ) continue;
					
					targetUnit = i;
					return;
				}
			}
			
			return;
		case PHASE_SELECT_ALLY: 
			
			// Ally targeting starts on the acting party member.
			targetUnit = activeUnit;
			return;
		case PHASE_ENEMY_MOVE_ATK:	
			
			frameCounter = 0;
			
			enemyUnits[ activeUnit ].setAction( 1 );
			
			// The offset is taken from the party member's left edge to the enemy's right edge and
			// then negated. With the earlier numbers this gives -77, so the enemy stops at 68 + 77
			// = 145, its right edge touching the party member.
			moveDx = ( playerUnits[ targetUnit ].homeX - playerUnits[ targetUnit ].getSize().width / 2 ) - 
					( enemyUnits[ activeUnit ].homeX + enemyUnits[ activeUnit ].getSize().width / 2 );
			// moveDy is enemy home Y minus target home Y. For example, 193 - 195 = -2, so the
			// subtraction carries the enemy down 2 pixels.
			moveDy = enemyUnits[ activeUnit ].homeY - playerUnits[ targetUnit ].homeY;
			moveDx = -moveDx;
				
			return;
		case PHASE_ENEMY_PLAY_EFFECT:
			
			// Unlike the party version, this case ends with break, which does the same as return
			// here.
			enemyUnits[ activeUnit ].setAction( 3 );
			
			if ( enemyEffects[ activeUnit ] != null )
			{
				enemyEffects[ activeUnit ].setAction( 0 );
				enemyEffects[ activeUnit ].posX = playerUnits[targetUnit].homeX;
				enemyEffects[ activeUnit ].posY = playerUnits[targetUnit].homeY - 
										playerUnits[targetUnit].getSize().height / 2;
			}
			
			break;
		case PHASE_ENEMY_MOVE_RETURN:
			
			frameCounter = 0;
			
			enemyUnits[ activeUnit ].setAction( 2 );
			
			// Reversed edge difference for the return. For example, (68 + 20) - (185 - 20) = -77,
			// so adding it each frame walks the enemy back left.
			moveDx = ( enemyUnits[ activeUnit ].homeX + enemyUnits[ activeUnit ].getSize().width / 2 ) - 
					( playerUnits[ targetUnit ].homeX - playerUnits[ targetUnit ].getSize().width / 2 );
			moveDy = enemyUnits[ activeUnit ].homeY - playerUnits[ targetUnit ].homeY;
			
			return;
		case PHASE_ENEMY_SKILL: 
			
			// Enemy casters always take the casting action, whatever the skill kind.
			enemyUnits[ activeUnit ].setAction( 4 );
			prepareSkill();
			
			return;
		case PHASE_END:
			
			// Resets stepIndex so unloadStage starts again from step 0.
			stepIndex = 0;
			
			break;
		default: 
			break;
		}
	}
	
	/**
	 * Performs one load step per call, so the loading screen can redraw between the heavier steps.
	 * Step 0 only advances the counter, and step 6 leaves PHASE_LOAD.
	 */
	private void loadStage()
	{
		if ( stepIndex == 1 )
		{
			game.setMusicTrack(2);
			// The current map script and line are saved here, before any battle script can replace
			// them.
			savedScript = GameCanvas.scriptName;
			savedScriptLine = game.scriptLine;
			
			if( !game.fightIntroShown )
			{
				game.fightIntroShown = true;
				startScript = "/startfight.s";
			}
		}
		else if ( stepIndex == 2 )
		{
			escaped = false;
			startScriptPlayed = false;
			endScriptPlayed = false;
			// The battle flags are reset for this battle, and turnCounter starts at -1 so the
			// first counted turn is 0.
			turnCounter = -1;
			bgImage = Gfx.loadImage( backgroundName, 1, null );
			
			activePanelImage = Gfx.loadImage( "fightui01", 1, null );
			idlePanelImage = Gfx.loadImage( "fightui02", 1, null );
			iconImage = Gfx.loadImage( "fightui03", 1, null );
			commandLabelImage = Gfx.loadImage( "fightui04", 1, null );
			
			barImage = Gfx.loadImage( "tiao", 1, null );
			frameImage = Gfx.loadImage( "kuang_6", 1, null );
			
			activeDigits = Gfx.loadImage( "number00", 1, null );
			idleDigits = Gfx.loadImage( "number06", 1, null );
			
			cursorSprite = new Sprite();
			cursorSprite.load( "zhibiao", "zhibiao", null );
			
			glowSprite = new Sprite();
			glowSprite.load( "guangxiao", "guangxiao", null );
			
			cmdIndex = 0;
			
			skillMenu = new DialogBox();
			skillMenu.x = 60;
			skillMenu.y = 45;
			skillMenu.showBackground = false;
			
			skillText = new ProgressBar();
			
			itemMenu = new DialogBox();
			itemMenu.x = 60;
			itemMenu.y = 45;
			itemMenu.compact = true;
			itemMenu.showBackground = false;
			itemMenu.wrapCursor = false;
			itemMenu.showBackground = false;
			
			itemText = new ProgressBar();
			
		}
		else if ( stepIndex == 3 )
		{
			chooseImage = Gfx.loadImage( "choose", 1, null );
			
			// Popup sheets by index: 0 for damage and losses, 1 for HP gains, 2 for MP gains and 3
			// for critical hits.
			numberImages = new Image[ 4 ];
			
			numberImages[ 0 ] = Gfx.loadImage( "number02", 1, null );
			numberImages[ 1 ] = Gfx.loadImage( "number04", 1, null );
			numberImages[ 2 ] = Gfx.loadImage( "number03", 1, null );
			numberImages[ 3 ] = Gfx.loadImage( "number05", 1, null );
		}
		else if ( stepIndex == 4 )
		{
			// Party members are added to fighters before enemies.
			fighters = new Vector();
						
			// The party is the order of GameCanvas.party, with at most three members.
			int playerCount = GameCanvas.party.size();
			// The party may hold at most three members, because slots beyond two would index past
			// playerSpawnPos.
			playerUnits = new Fighter[ playerCount ];
			playerEffects = new Sprite[ playerCount ];
			
			for ( int i = 0; i < playerCount; i++ )
			{
				int template = ( (PartyMember) GameCanvas.party.elementAt( i ) ).id;
				int templateIndex = game.findRoleIndex( template );
				
				playerUnits[ i ] = new Fighter();
				playerUnits[ i ].kind = 1;
				playerUnits[ i ].templateId = template;
				
				// Templates 0 to 2 take battle sprites from fighterTemplates 4 to 6 unless
				// spriteOverride is 1.
				if ( template == 0 && game.heroes[templateIndex].spriteOverride != 1 ) playerUnits[ i ].load( GameCanvas.fighterTemplates[ 4 ].spriteA, GameCanvas.fighterTemplates[ 4 ].spriteB, GameCanvas.fighterTemplates[ 4 ].spriteC );
				else if ( template == 1 && game.heroes[templateIndex].spriteOverride != 1 ) playerUnits[ i ].load( GameCanvas.fighterTemplates[ 5 ].spriteA, GameCanvas.fighterTemplates[ 5 ].spriteB, GameCanvas.fighterTemplates[ 5 ].spriteC );
				else if ( template == 2 && game.heroes[templateIndex].spriteOverride != 1 ) playerUnits[ i ].load( GameCanvas.fighterTemplates[ 6 ].spriteA, GameCanvas.fighterTemplates[ 6 ].spriteB, GameCanvas.fighterTemplates[ 6 ].spriteC );				
				else playerUnits[ i ].load( game.heroes[templateIndex].spriteA, game.heroes[templateIndex].spriteB, game.heroes[templateIndex].spriteC );	
				
				// A hero with an effect sprite attacks from its home position while that sprite
				// plays over the target.
				if ( game.heroes[templateIndex].effectSprite != null )
				{
					playerEffects[ i ] = new Sprite();
					playerEffects[ i ].load( game.heroes[templateIndex].effectSprite, game.heroes[templateIndex].effectSprite, null );
				}
				
				playerUnits[ i ].facingRight = true;
				
				if ( playerCount == 2 )
				{
					if ( i == 0 )
					{
						playerUnits[ i ].posX = playerUnits[ i ].homeX = playerSpawnPos[1][ 0 ];
						playerUnits[ i ].posY = playerUnits[ i ].homeY = playerSpawnPos[1][ 1 ];
					}
					else
					{
						playerUnits[ i ].posX = playerUnits[ i ].homeX = playerSpawnPos[2][ 0 ];
						playerUnits[ i ].posY = playerUnits[ i ].homeY = playerSpawnPos[2][ 1 ];
					}
				}
				else
				{
					playerUnits[ i ].posX = playerUnits[ i ].homeX = playerSpawnPos[i][0];
					playerUnits[ i ].posY = playerUnits[ i ].homeY = playerSpawnPos[i][1];
				}
				// Stats are copied from the hero record, with hit used as magicAttack and dodge as
				// magicDefense.
				playerUnits[ i ].level = game.heroes[templateIndex].level;
				// templateId now holds roleId, which endBattle and the skill menu pass to
				// game.findRoleIndex.
				playerUnits[ i ].templateId = game.heroes[templateIndex].roleId;
				
				playerUnits[ i ].name = game.heroes[templateIndex].name;
				
				playerUnits[ i ].hp = game.heroes[templateIndex].hp;
				playerUnits[ i ].maxHp = game.heroes[templateIndex].maxHp;
				
				playerUnits[ i ].mp = game.heroes[templateIndex].mp;
				playerUnits[ i ].maxMp = game.heroes[templateIndex].maxMp;
				
				playerUnits[ i ].attack = game.heroes[templateIndex].attack;
				playerUnits[ i ].defense = game.heroes[templateIndex].defense;
				playerUnits[ i ].magicAttack = game.heroes[templateIndex].hit;
				playerUnits[ i ].magicDefense = game.heroes[templateIndex].dodge;
				
				playerUnits[ i ].critChance = game.heroes[templateIndex].crit;
				playerUnits[ i ].speed = game.heroes[templateIndex].speed;
				
				fighters.addElement( playerUnits[ i ] );
			}
		}
		else if ( stepIndex == 5 )
		{
			// Map battle: enemyCount comes from the caller and must stay within the three spawn
			// slots. Slot 0 is always the enemyTypeIndex template.
			if ( fromMap )
			{
				canEscape = false;
				
				enemyUnits = new Fighter[ enemyCount ];
				enemyEffects = new Sprite[ enemyCount ];
				
				for ( int i = 0; i < enemyUnits.length; i++ )
				{
					if ( i == 0 )
					{
						int template = enemyTypeIndex;
						
						enemyUnits[ i ] = new Fighter();
						enemyUnits[ i ].kind = 1;
						
						enemyUnits[ i ].load( 
							GameCanvas.fighterTemplates[ template ].spriteA, 
							GameCanvas.fighterTemplates[ template ].spriteB, 
							GameCanvas.fighterTemplates[ template ].spriteC );
						
						if ( GameCanvas.fighterTemplates[ template ].effectSprite != null )
						{
							enemyEffects[ i ] = new Sprite();
							enemyEffects[ i ].load( GameCanvas.fighterTemplates[ template ].effectSprite, GameCanvas.fighterTemplates[ template ].effectSprite, null );
						}
						
						enemyUnits[ i ].facingRight = false;
						
						if ( enemyUnits.length == 2 )
						{
							if ( i == 0 )
							{
								enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[1][ 0 ];
								enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[1][ 1 ];
							}
							else
							{
								enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[2][ 0 ];
								enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[2][ 1 ];
							}
						}
						else
						{
							enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[i][0];
							enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[i][1];
						}
						
						// Level -1 marks the fixed enemy. It is passed to applyTemplate as level
						// 0, which becomes -1 there, so each stat is its template base minus one
						// growth step.
						enemyUnits[ i ].level = -1;
						
						applyTemplate( 0, template, enemyUnits[ i ] );
						
						enemyUnits[ i ].skillChance = GameCanvas.fighterTemplates[ template ].skillChance;
						enemyUnits[ i ].skillId = GameCanvas.fighterTemplates[ template ].skillId;
						
						fighters.addElement( enemyUnits[ i ] );
					}
					else
					{
						int template = 0;
						
						// With fixedEnemies, slot i reads enemyIds[i], so enemyIds must then have
						// at least enemyCount entries.
						if( fixedEnemies ) template = enemyIds[ i ];
						else template = enemyIds[ Gfx.randomInt( 0, enemyIds.length ) ];
						
						enemyUnits[ i ] = new Fighter();
						enemyUnits[ i ].kind = 1;
						
						enemyUnits[ i ].load( 
							GameCanvas.fighterTemplates[ template ].spriteA, 
							GameCanvas.fighterTemplates[ template ].spriteB, 
							GameCanvas.fighterTemplates[ template ].spriteC );
						
						if ( GameCanvas.fighterTemplates[ template ].effectSprite != null )
						{
							enemyEffects[ i ] = new Sprite();
							enemyEffects[ i ].load( GameCanvas.fighterTemplates[ template ].effectSprite, GameCanvas.fighterTemplates[ template ].effectSprite, null );
						}
						
						enemyUnits[ i ].facingRight = false;
						
						if ( enemyUnits.length == 2 )
						{
							if ( i == 0 )
							{
								enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[1][ 0 ];
								enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[1][ 1 ];
							}
							else
							{
								enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[2][ 0 ];
								enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[2][ 1 ];
							}
						}
						else
						{
							enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[i][0];
							enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[i][1];
						}
						
						// Extra map enemies and all random-encounter enemies roll their level
						// within randRange and scale their stats from it.
						int level = Gfx.randomInt( randRange[ 0 ], randRange[ 1 ] );
						
						enemyUnits[ i ].level = level;
						applyTemplate( level, template, enemyUnits[ i ] );
						
						enemyUnits[ i ].skillChance = GameCanvas.fighterTemplates[ template ].skillChance;
						enemyUnits[ i ].skillId = GameCanvas.fighterTemplates[ template ].skillId;
						
						fighters.addElement( enemyUnits[ i ] );
					}				
				}
			}
			else
			{
				canEscape = true;
				// Random encounters always allow escape, and their size is one more than the roll
				// from Gfx.randomInt(1, 3).
				enemyCount = 1 + Gfx.randomInt(1, 3);
				enemyUnits = new Fighter[ enemyCount ];
				enemyEffects = new Sprite[ enemyCount ];
				
				for ( int i = 0; i < enemyUnits.length; i++ )
				{	
					int template = enemyIds[ Gfx.randomInt( 0, enemyIds.length ) ];
						
					enemyUnits[ i ] = new Fighter();
					enemyUnits[ i ].kind = 1;
							
					enemyUnits[ i ].load( 
						GameCanvas.fighterTemplates[ template ].spriteA, 
						GameCanvas.fighterTemplates[ template ].spriteB, 
						GameCanvas.fighterTemplates[ template ].spriteC );
							
					if ( GameCanvas.fighterTemplates[ template ].effectSprite != null )
					{
						enemyEffects[ i ] = new Sprite();
						enemyEffects[ i ].load( GameCanvas.fighterTemplates[ template ].effectSprite, GameCanvas.fighterTemplates[ template ].effectSprite, null );
					}
							
					enemyUnits[ i ].facingRight = false;
							
					if ( enemyUnits.length == 2 )
					{
						if ( i == 0 )
						{
							enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[1][ 0 ];
							enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[1][ 1 ];
						}
						else
						{
							enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[2][ 0 ];
							enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[2][ 1 ];
						}
					}
					else
					{
						enemyUnits[ i ].posX = enemyUnits[ i ].homeX = enemySpawnPos[i][0];
						enemyUnits[ i ].posY = enemyUnits[ i ].homeY = enemySpawnPos[i][1];
					}
					
					int level = Gfx.randomInt( randRange[ 0 ], randRange[ 1 ] );
					
					enemyUnits[ i ].level = level;
					applyTemplate( level, template, enemyUnits[ i ] );
					
					enemyUnits[ i ].skillChance = GameCanvas.fighterTemplates[ template ].skillChance;
					enemyUnits[ i ].skillId = GameCanvas.fighterTemplates[ template ].skillId;
					
					fighters.addElement( enemyUnits[ i ] );
				}
			}
		}
		else if ( stepIndex == 6 )
		{
			// The last step starts ticking, and the increment below leaves stepIndex at 7.
			setState( PHASE_TICK );
		}
		
		stepIndex++;
	}
	
	/**
	 * Frees the battle one step per call after PHASE_END resets stepIndex. Step 0 and step 4 only
	 * advance the counter, and step 5 returns control to the game.
	 */
	private void unloadStage()
	{
		if ( stepIndex == 1 )
		{
			startScriptPlayed = false;
			endScriptPlayed = false;
			
			bgImage = null;
			
			activePanelImage = null;
			idlePanelImage = null;
			iconImage = null;
			commandLabelImage = null;
			
			barImage = null;
			frameImage = null;
			
			activeDigits = null;
			idleDigits = null;
			
			skillMenu = null;
			skillText = null;
			
			itemMenu = null;
			itemText = null;
			
			// The sprites are released before their references are dropped, while the plain images
			// are only set to null.
			cursorSprite.release();
			cursorSprite = null;
			
			glowSprite.release();
			glowSprite = null;
		}
		else if ( stepIndex == 2 )
		{
			chooseImage = null;
			
			numberImages = null;
			
			damageNumbers.removeAllElements();
			
			skillSprites = null;
		}
		else if ( stepIndex == 3 )
		{
			// Emptying fighters before releasing the units stops render's depth sort from reaching
			// released fighters.
			fighters.removeAllElements();
			
			for ( int i = 0; i < playerUnits.length; i++ )
			{
				playerUnits[ i ].release();
				if ( playerEffects[ i ] != null ) playerEffects[ i ].release();
			}
			
			playerUnits = null;
			playerEffects = null;
			
			for ( int i = 0; i < enemyUnits.length; i++ )
			{
				enemyUnits[ i ].release();
				if ( enemyEffects[ i ] != null ) enemyEffects[ i ].release();
			}
			
			enemyUnits = null;
			enemyEffects = null;
		}
		else if ( stepIndex == 5 )
		{
			game.setMusicTrack( 1 );
			// The shared image cache is cleared after the battle's images are dropped.
			Gfx.imageCache.clear();
			
			// A win or an escape resumes the saved script at its saved line with script state 0. A
			// defeat runs /end.s instead.
			if( won )
			{
				game.setState( (byte) 5 );
				game.startScript( savedScript );
				game.scriptLine = savedScriptLine;
				GameCanvas.setScriptState( 0 );
			}
			else
			{
				game.setState( (byte) 5 );
				
				if( !escaped ) game.startScript( "/end.s" );
				else 
				{
					game.startScript( savedScript );
					game.scriptLine = savedScriptLine;
					GameCanvas.setScriptState( 0 );
				}
					
				escaped = false;
			}
		}
		
		stepIndex++;
	}
	
	/**
	 * Sets a fighter's stats to the template base plus growth times (level - 1). For example, base
	 * hp 100 with hpGrowth 12 at level 5 gives 100 + 12 × 4 = 148, and level 1 gives the base
	 * value.
	 */
	private static void applyTemplate( int level, int template, Fighter fighter )
	{
		level--;
		
		short growth;
		
		// growthId -1 falls back to growth row 0.
		if( GameCanvas.fighterTemplates[ template ].growthId == -1 ) growth = 0;
		else growth = GameCanvas.fighterTemplates[ template ].growthId;
		
		fighter.name = GameCanvas.fighterTemplates[ template ].name;
		fighter.templateId = template;
		// hp and maxHp get the same value, as do mp and maxMp, so generated enemies start at full
		// health and MP.
		fighter.hp = fighter.maxHp = GameCanvas.fighterTemplates[ template ].hp + GameCanvas.levelGrowth[ growth ].hpGrowth * level;
		fighter.mp = fighter.maxMp = GameCanvas.fighterTemplates[ template ].mp + GameCanvas.levelGrowth[ growth ].mpGrowth * level;
		
		fighter.attack = GameCanvas.fighterTemplates[ template ].attack + GameCanvas.levelGrowth[ growth ].attackGrowth * level;
		fighter.defense = GameCanvas.fighterTemplates[ template ].defense + GameCanvas.levelGrowth[ growth ].defenseGrowth * level;
		fighter.magicAttack = GameCanvas.fighterTemplates[ template ].hit + GameCanvas.levelGrowth[ growth ].hitGrowth * level;
		fighter.magicDefense = GameCanvas.fighterTemplates[ template ].dodge + GameCanvas.levelGrowth[ growth ].dodgeGrowth * level;
		fighter.speed = GameCanvas.fighterTemplates[ template ].speed + GameCanvas.levelGrowth[ growth ].speedGrowth * level;
		fighter.critChance = GameCanvas.fighterTemplates[ template ].crit + GameCanvas.levelGrowth[ growth ].critGrowth * level;
	}
	
	/**
	 * Base damage is attack minus defense, or a flat 10 when defense is higher, scaled by a roll
	 * from 80 to 120 percent. For example, attack 50 and defense 30 with a roll of 90 give 20 × 90
	 * / 100 = 18. Equal stats give 0, which the damage helpers replace with a small random value.
	 */
	private static int randomDamage( int attack, int defense )
	{
		int baseDamage = 0;
		
		if ( attack - defense < 0 ) baseDamage = 10;
		else baseDamage = attack - defense;
		
		return baseDamage * Gfx.randomInt( 80, 120 ) / 100;
	}
	
	/**
	 * Applies one hit to an enemy. It spawns a spark sprite at mid-height, subtracts one share of
	 * the damage, sets the hurt or death action and queues a popup 20 pixels above the spark.
	 */
	private void damageEnemy( int target, int damage, int hits, int critChance )
	{
		Sprite spr = new Sprite();
		spr.load( "dart", "dart", null );

		spr.posX = enemyUnits[target].posX;
		spr.posY = enemyUnits[target].posY - enemyUnits[target].getSize().height / 2;

		hitEffects.addElement( spr );
		
		// Integer share per hit. For example, 30 damage over 3 hits gives 10 per hit, or 20 on a
		// crit.
		int atkAmount = ( damage / hits );
		int digitSheet = 0;
		
		int dice = Gfx.randomInt(0, 100);
		
		// critChance is a percent roll, and a crit doubles only this hit. digitSheet 3 makes the
		// popup use the wide digit sheet numberImages[3].
		if( dice < critChance ) 
		{
			atkAmount *= 2;
			digitSheet = 3;
		}
		
		// A hit below 1 is replaced by a random small amount, so every landed hit visibly removes
		// HP.
		if ( atkAmount < 1 ) atkAmount = Gfx.randomInt( 1, 10 );
		
		enemyUnits[ target ].hp -= atkAmount;
		
		// HP is clamped at 0, and the fighter switches to death action 6, which the depth-sorted
		// draw and the targeting code check. Survivors play hurt action 5.
		if ( enemyUnits[ target ].hp < 1 )
		{
			enemyUnits[ target ].hp = 0;
			enemyUnits[ target ].setAction( 6 );
		}
		else
		{
			enemyUnits[ target ].setAction( 5 );
		}
		
		int[] atkNumEffect = new int[] 
		{ 
			digitSheet, 
			atkAmount, 
			enemyUnits[target].posX, 
			enemyUnits[target].posY - enemyUnits[target].getSize().height / 2 - 20,
			0
		};
		
		damageNumbers.addElement( atkNumEffect );
	}
	
	/**
	 * Same as damageEnemy for a party member, except the popup is shifted 25 pixels left.
	 */
	private void damagePlayer( int target, int damage, int hits, int critChance )
	{
		Sprite spr = new Sprite();
		spr.load( "dart", "dart", null );
		
		spr.posX = playerUnits[target].posX;
		spr.posY = playerUnits[target].posY - playerUnits[target].getSize().height / 2;
		
		hitEffects.addElement( spr );
		
		int atkAmount = ( damage / hits );
		int digitSheet = 0;
		
		int dice = Gfx.randomInt(0, 100);

		if( dice < critChance ) 
		{
			atkAmount *= 2;
			digitSheet = 3;
		}
		
		if ( atkAmount < 1 ) atkAmount = Gfx.randomInt( 1, 10 );
		
		playerUnits[ target ].hp -= atkAmount;
		
		if ( playerUnits[ target ].hp < 1 )
		{
			playerUnits[ target ].hp = 0;
			playerUnits[ target ].setAction( 6 );
		}
		else playerUnits[ target ].setAction( 5 );

		int[] atkNumEffect = new int[] 
		{ 
			digitSheet, 
			atkAmount, 
			playerUnits[target].posX - 25, 
			playerUnits[target].posY - playerUnits[target].getSize().height / 2 - 20,
			0
		};
		
		damageNumbers.addElement( atkNumEffect );
	}
	
	/**
	 * Heals one party member by one share of power. It can double on a crit roll, never gives less
	 * than 1 and caps at maxHp. The popup uses sheet 1 and shows the rolled amount, not the HP
	 * actually restored.
	 */
	private void healPlayer( int target, int power, int hits, int critChance )
	{
		int healAmount = ( power / hits );

		int dice = Gfx.randomInt(0, 100);

		if( dice < critChance ) 
		{
			healAmount *= 2;
		}

		if ( healAmount < 1 ) healAmount = 1;
		
		playerUnits[ target ].hp += healAmount;
		
		if ( playerUnits[ target ].hp > playerUnits[ target ].maxHp )
		{
			playerUnits[ target ].hp = playerUnits[ target ].maxHp;
		}

		int[] atkNumEffect = new int[] 
		{ 
			1, 
			healAmount, 
			playerUnits[target].posX - 25, 
			playerUnits[target].posY - playerUnits[target].getSize().height / 2 - 20,
			0
		};
		
		damageNumbers.addElement( atkNumEffect );
	}
	
	/**
	 * Enemy version of healPlayer, with the popup centred on the enemy.
	 */
	private void healEnemy( int target, int power, int hits, int critChance )
	{
		int healAmount = ( power / hits );

		int dice = Gfx.randomInt(0, 100);

		if( dice < critChance ) 
		{
			healAmount *= 2;
		}

		if ( healAmount < 1 ) healAmount = 1;
		
		enemyUnits[ target ].hp += healAmount;
		
		if ( enemyUnits[ target ].hp > enemyUnits[ target ].maxHp )
		{
			enemyUnits[ target ].hp = enemyUnits[ target ].maxHp;
		}

		int[] atkNumEffect = new int[] 
		{ 
			1, 
			healAmount, 
			enemyUnits[target].posX, 
			enemyUnits[target].posY - enemyUnits[target].getSize().height / 2 - 20,
			0
		};
		
		damageNumbers.addElement( atkNumEffect );
	}
	
	/**
	 * Applies the chosen item to targetUnit or to the whole party and then removes one of it from
	 * the bag.
	 */
	private void useItem( int item )
	{
		if ( GameCanvas.items[ item ].target == 0 )
		{
			if ( GameCanvas.items[ item ].kind == 0 )
			{
				// The gain is the item's flat points plus a percent of the maximum. For example,
				// hpPoints 50 with hpPercent 10 on maxHp 200 gives 50 + 20 = 70. Negative values
				// work as damage.
				int hpGain = GameCanvas.items[ item ].hpPoints + playerUnits[ targetUnit ].maxHp * GameCanvas.items[ item ].hpPercent / 100;
				int mpGain = GameCanvas.items[ item ].mpPoints + playerUnits[ targetUnit ].maxMp * GameCanvas.items[ item ].mpPercent / 100;
								
				playerUnits[ targetUnit ].hp += hpGain;
				playerUnits[ targetUnit ].mp += mpGain;
				
				if ( playerUnits[ targetUnit ].hp > playerUnits[ targetUnit ].maxHp )
				{
					playerUnits[ targetUnit ].hp = playerUnits[ targetUnit ].maxHp;
				}
				
				// An item that drops HP below 1 kills the member directly.
				if ( playerUnits[ targetUnit ].hp < 1 )
				{
					playerUnits[ targetUnit ].isDead = true;
					playerUnits[ targetUnit ].setAction( 6 );
				}
				
				if ( playerUnits[ targetUnit ].mp > playerUnits[ targetUnit ].maxMp )
				{
					playerUnits[ targetUnit ].mp = playerUnits[ targetUnit ].maxMp;
				}
				
				if ( playerUnits[ targetUnit ].mp < 0 )
				{
					playerUnits[ targetUnit ].mp = 0;
				}
				
				// Gains use sheets 1 and 2, and losses are shown as positive numbers on sheet 0.
				if ( hpGain > 0 )
				{
					int[] atkNumEffect = new int[] 
					{ 
						1, 
						hpGain, 
						playerUnits[targetUnit].posX - 25,  
						playerUnits[targetUnit].posY - playerUnits[targetUnit].getSize().height / 2 - 30,
						0
					};
					
					damageNumbers.addElement( atkNumEffect );
				}
				
				if ( hpGain < 0 )
				{
					int[] atkNumEffect = new int[] 
					{ 
						0, 
						-hpGain, 
						playerUnits[targetUnit].posX, 
						playerUnits[targetUnit].posY - playerUnits[targetUnit].getSize().height / 2 - 30,
						0
					};
					
					damageNumbers.addElement( atkNumEffect );
				}
				
				if ( mpGain > 0 )
				{
					int[] atkNumEffect = new int[] 
					{ 
						2, 
						mpGain, 
						playerUnits[targetUnit].posX, 
						playerUnits[targetUnit].posY - playerUnits[targetUnit].getSize().height / 2 - 15,
						0
					};
					
					damageNumbers.addElement( atkNumEffect );
				}
				
				if ( mpGain < 0 )
				{				
					int[] atkNumEffect = new int[] 
					{ 
						0, 
						-mpGain, 
						playerUnits[targetUnit].posX, 
						playerUnits[targetUnit].posY - playerUnits[targetUnit].getSize().height / 2 - 15,
						0
					};
					
					damageNumbers.addElement( atkNumEffect );
				}
			}
			else if ( GameCanvas.items[ item ].kind == 1 )
			{
				// Revival item: the member is set alive with 10% of maxHp and maxMp, for example
				// 20 HP from 200, and returns to idle.
				playerUnits[ targetUnit ].isDead = false;
				
				playerUnits[ targetUnit ].hp = playerUnits[ targetUnit ].maxHp * 10 / 100;
				playerUnits[ targetUnit ].mp = playerUnits[ targetUnit ].maxMp * 10 / 100;
						
				playerUnits[ targetUnit ].setAction( 0 );
			}
		}
		else 
		{
			if ( GameCanvas.items[ item ].kind == 0 )
			{
				// Group items affect only living members. Popups stack 20 and 40 pixels above each
				// member's middle.
				for ( int i = 0; i < playerUnits.length; i++ )
				{
					if ( playerUnits[ i ].isDead ) continue;
					
					int hpGain = GameCanvas.items[ item ].hpPoints + playerUnits[ i ].maxHp * GameCanvas.items[ item ].hpPercent / 100;
					int mpGain = GameCanvas.items[ item ].mpPoints + playerUnits[ i ].maxMp * GameCanvas.items[ item ].mpPercent / 100;
									
					playerUnits[ i ].hp += hpGain;
					playerUnits[ i ].mp += mpGain;
					
					if ( playerUnits[ i ].hp > playerUnits[ i ].maxHp )
					{
						playerUnits[ i ].hp = playerUnits[ i ].maxHp;
					}
					
					if ( playerUnits[ i ].hp < 1 )
					{
						playerUnits[ i ].isDead = true;
						playerUnits[ i ].setAction( 6 );
					}
					
					if ( playerUnits[ i ].mp > playerUnits[ i ].maxMp )
					{
						playerUnits[ i ].mp = playerUnits[ i ].maxMp;
					}
					
					if ( playerUnits[ i ].mp < 0 )
					{
						playerUnits[ i ].mp = 0;
					}
					
					if ( hpGain > 0 )
					{
						int[] atkNumEffect = new int[] 
						{ 
							1, 
							hpGain, 
							playerUnits[i].posX, 
							playerUnits[i].posY - playerUnits[i].getSize().height / 2 - 20,
							0
						};
						
						damageNumbers.addElement( atkNumEffect );
					}
					
					if ( hpGain < 0 )
					{
						int[] atkNumEffect = new int[] 
						{ 
							0, 
							-hpGain, 
							playerUnits[i].posX, 
							playerUnits[i].posY - playerUnits[i].getSize().height / 2 - 20,
							0
						};
						
						damageNumbers.addElement( atkNumEffect );
					}
					
					if ( mpGain > 0 )
					{
						int[] atkNumEffect = new int[] 
						{ 
							2, 
							mpGain, 
							playerUnits[i].posX, 
							playerUnits[i].posY - playerUnits[i].getSize().height / 2 - 40,
							0
						};
						
						damageNumbers.addElement( atkNumEffect );
					}
					
					if ( mpGain < 0 )
					{				
						int[] atkNumEffect = new int[] 
						{ 
							0, 
							-mpGain, 
							playerUnits[i].posX, 
							playerUnits[i].posY - playerUnits[i].getSize().height / 2 - 40,
							0
						};
						
						damageNumbers.addElement( atkNumEffect );
					}
				}						
			}
		}
		
		// The bag loses one unit of the item after every target and kind branch.
		GameCanvas.bag.removeItem( item, 1 );		
	}
	
	/**
	 * Builds the skill's sprites and timing for the current caster side. It must run after state
	 * is set, because state decides which side the sprites are placed on.
	 */
	private void prepareSkill()
	{
		skillFrame = 0;
				
		if ( skillSprites != null )
		{
			for ( int i = 0; i < skillSprites.length; i++ )skillSprites[ i ].release();
			
			skillSprites = null;
		}
		
		// skillId picks a layout. Ids 0 to 7 place one sprite on the caster's own side, the second
		// list places one sprite on the opposing side and the third list places one sprite per
		// unit on the target side.
		switch ( skillId ) 
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			
			skillSprites = new Sprite[ 1 ];
			
			skillSprites[ 0 ] = new Sprite();
			
			skillSprites[ 0 ].load( 
				GameCanvas.skills[ skillId ].spriteA, 
				GameCanvas.skills[ skillId ].spriteB, 
				GameCanvas.skills[ skillId ].spriteC );
			
			// For ids 0 to 7 an enemy caster's sprite goes over enemyUnits[targetUnit], which
			// enemyTurn sets to the caster itself for kinds 2 and 3.
			if ( state == PHASE_ENEMY_SKILL )
			{
				skillSprites[ 0 ].facingRight = false;
				skillSprites[ 0 ].posX = enemyUnits[ targetUnit ].homeX;
				skillSprites[ 0 ].posY = enemyUnits[ targetUnit ].homeY;
			}
			else 
			{
				skillSprites[ 0 ].facingRight = true;
				skillSprites[ 0 ].posX = playerUnits[ targetUnit ].homeX;
				skillSprites[ 0 ].posY = playerUnits[ targetUnit ].homeY;
			}
			
			skillHitCount = skillSprites[ 0 ].getHitCount();
			
			hitFrames = null;
			hitFrames = new int[ skillHitCount ];
			int[] spriteHitFrames = skillSprites[ 0 ].getHitFrames();
			
			// Sprite frame numbers become update ticks, since each frame lasts frameStride + 1
			// ticks. For example, frameStride 2 and hit frame 4 give 4 × 3 - 1 = 11.
			for ( int i = 0; i < hitFrames.length; i++ ) hitFrames[ i ] = spriteHitFrames[ i ] * ( Sprite.frameStride + 1 ) - 1;
			
			skillEndFrame = skillSprites[ 0 ].data.anims[ 0 ].frameCount - 1;
			
			break;
		case 8:
		case 10:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 20:
		case 21:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 32:
		case 34:
		case 36:
		case 37:
		case 38:
		case 40:
			
			skillSprites = new Sprite[ 1 ];
			
			skillSprites[ 0 ] = new Sprite();
			
			skillSprites[ 0 ].load( 
				GameCanvas.skills[ skillId ].spriteA, 
				GameCanvas.skills[ skillId ].spriteB, 
				GameCanvas.skills[ skillId ].spriteC );
			
			// In the second group a party caster's sprite lands on the chosen enemy, and an enemy
			// caster's lands on the chosen party member.
			if ( state == PHASE_PLAYER_SKILL )
			{
				skillSprites[ 0 ].facingRight = false;
				skillSprites[ 0 ].posX = enemyUnits[ targetUnit ].homeX;
				skillSprites[ 0 ].posY = enemyUnits[ targetUnit ].homeY;
			}
			else 
			{
				skillSprites[ 0 ].facingRight = true;
				skillSprites[ 0 ].posX = playerUnits[ targetUnit ].homeX;
				skillSprites[ 0 ].posY = playerUnits[ targetUnit ].homeY;
			}
			
			skillHitCount = skillSprites[ 0 ].getHitCount();
			
			hitFrames = null;
			hitFrames = new int[ skillHitCount ];
			spriteHitFrames = skillSprites[ 0 ].getHitFrames();
			
			for ( int i = 0; i < hitFrames.length; i++ ) hitFrames[ i ] = spriteHitFrames[ i ] * ( Sprite.frameStride + 1 ) - 1;
			
			skillEndFrame = skillSprites[ 0 ].data.anims[ 0 ].frameCount - 1;
			
			break;
		case 9:
		case 11:
		case 12:
		case 19:
		case 22:
		case 28:
		case 29:
		case 30:
		case 31:
		case 33:
		case 35:
		case 39:
		case 41:
		case 42:
			
			// In the third group the sprite array has one slot per unit on the side being hit, so
			// sprite index i matches unit index i.
			if ( state == PHASE_PLAYER_SKILL ) skillSprites = new Sprite[ enemyUnits.length ];
			else skillSprites = new Sprite[ playerUnits.length ];
			
			for ( int i = 0; i < skillSprites.length; i++ )
			{
				skillSprites[ i ] = new Sprite();
				
				skillSprites[ i ].load( 
					GameCanvas.skills[ skillId ].spriteA, 
					GameCanvas.skills[ skillId ].spriteB, 
					GameCanvas.skills[ skillId ].spriteC );
				
				if ( state == PHASE_PLAYER_SKILL )
				{
					skillSprites[ i ].facingRight = false;
					skillSprites[ i ].posX = enemyUnits[ i ].homeX;
					skillSprites[ i ].posY = enemyUnits[ i ].homeY;
				}
				else 
				{
					skillSprites[ i ].facingRight = true;
					skillSprites[ i ].posX = playerUnits[ i ].homeX;
					skillSprites[ i ].posY = playerUnits[ i ].homeY;
				}
			}
			
			skillHitCount = skillSprites[ 0 ].getHitCount();
			
			hitFrames = null;
			hitFrames = new int[ skillHitCount ];
			spriteHitFrames = skillSprites[ 0 ].getHitFrames();
			
			for ( int i = 0; i < hitFrames.length; i++ ) hitFrames[ i ] = spriteHitFrames[ i ] * ( Sprite.frameStride + 1 ) - 1;
			
			skillEndFrame = skillSprites[ 0 ].data.anims[ 0 ].frameCount - 1;
			
			break;
		default:
			break;
		}
			
		// The last frame index is converted to ticks. For example, frameCount 10 with frameStride
		// 2 gives 9 × 3 = 27 ticks.
		skillEndFrame *= Sprite.frameStride + 1;
	}
	
	/**
	 * Advances the skill by one tick and applies its effect on each tick listed in hitFrames. When
	 * skillFrame reaches skillEndFrame the caster goes back to idle and ticking resumes.
	 */
	private void updateSkill()
	{
		for ( int i = 0; i < skillSprites.length; i++ ) skillSprites[ i ].update();
		
		for ( int i = 0; i < hitFrames.length; i++ )
		{
			// Each matching hit frame deals one share of the skill. Damage and heal helpers divide
			// the power by skillHitCount, so all hits together come to roughly calcSkillPower.
			if ( skillFrame == hitFrames[ i ] )
			{
				if ( state == PHASE_ENEMY_SKILL )
				{
					if ( GameCanvas.skills[ skillId ].kind < 2 )
					{
						if ( GameCanvas.skills[ skillId ].targetType == 0 )
						{
							// Evade roll: the chance is (2 × defender magicDefense - attacker
							// magicAttack) / attacker level × 2, with the division first. For
							// example, (80 - 50) / 5 × 2 = 12, so a roll below 12 evades.
							if ( Gfx.randomInt( 1, 100 ) < (playerUnits[ targetUnit ].magicDefense*2-enemyUnits[ activeUnit ].magicAttack)/enemyUnits[ activeUnit ].level*2 )
							{
								Sprite spr = new Sprite();
								spr.load( "e_shanbi", "e_shanbi", null );

								spr.posX = playerUnits[targetUnit].posX;
								spr.posY = playerUnits[targetUnit].posY - 
														playerUnits[targetUnit].getSize().height / 2;

								hitEffects.addElement( spr );
								// An evade shows a sprite at the target, deals nothing and stops
								// checking hit frames for this tick.
								break;
							}
							
							damagePlayer( targetUnit, calcSkillPower( targetUnit ), skillHitCount, enemyUnits[activeUnit].critChance );
						}
						else if ( GameCanvas.skills[ skillId ].targetType == 1 )
						{
							// Group attacks roll evasion for each living target separately, and a
							// target that evades is skipped.
							for( int j = 0; j < playerUnits.length; j++ )
							{
								if( !playerUnits[j].isDead )
								{
									if ( Gfx.randomInt( 1, 100 ) < (playerUnits[ j ].magicDefense*2-enemyUnits[ activeUnit ].magicAttack)/enemyUnits[ activeUnit ].level*2 )
									{
										Sprite spr = new Sprite();
										spr.load( "e_shanbi", "e_shanbi", null );

										spr.posX = playerUnits[j].posX;
										spr.posY = playerUnits[j].posY - 
																playerUnits[j].getSize().height / 2;
										hitEffects.addElement( spr );
										
										continue;
									}
									
									damagePlayer( j, calcSkillPower( j ), skillHitCount, enemyUnits[activeUnit].critChance );
								}
							}
						}
					}
					else if ( GameCanvas.skills[ skillId ].kind == 2 )
					{
						if ( GameCanvas.skills[ skillId ].targetType == 0 )
						{
							healEnemy( targetUnit, calcSkillPower( targetUnit ), skillHitCount, enemyUnits[activeUnit].critChance );
						}
						else if ( GameCanvas.skills[ skillId ].targetType == 1 )
						{
							for( int j = 0; j < enemyUnits.length; j++ )
							{
								if( !enemyUnits[j].isDead )
								{
									healEnemy( j, calcSkillPower( j ), skillHitCount, enemyUnits[activeUnit].critChance );
								}
							}
						}
					}
					else if ( GameCanvas.skills[ skillId ].kind == 3 )
					{
					}	
				}
				else
				{
					if ( GameCanvas.skills[ skillId ].kind < 2 )
					{
						if ( GameCanvas.skills[ skillId ].targetType == 0 )
						{
							if ( Gfx.randomInt( 1, 100 ) < (enemyUnits[ targetUnit ].magicDefense*2-playerUnits[ activeUnit ].magicAttack)/playerUnits[ activeUnit ].level*2 )
							{
								Sprite spr = new Sprite();
								spr.load( "e_shanbi", "e_shanbi", null );

								spr.posX = enemyUnits[targetUnit].posX;
								spr.posY = enemyUnits[targetUnit].posY - 
														enemyUnits[targetUnit].getSize().height / 2;
								hitEffects.addElement( spr );
								break;
							}
							
							damageEnemy( targetUnit, calcSkillPower( targetUnit ), skillHitCount, playerUnits[activeUnit].critChance );
						}
						else
						{
							for( int j = 0; j < enemyUnits.length; j++ )
							{
								if( !enemyUnits[j].isDead )
								{
									if ( Gfx.randomInt( 1, 100 ) < (enemyUnits[ j ].magicDefense*2-playerUnits[ activeUnit ].magicAttack)/playerUnits[ activeUnit ].level*2 )
									{
										Sprite spr = new Sprite();
										spr.load( "e_shanbi", "e_shanbi", null );

										spr.posX = enemyUnits[j].posX;
										spr.posY = enemyUnits[j].posY - 
																enemyUnits[j].getSize().height / 2;
										hitEffects.addElement( spr );
										
										continue;
									}
									
									damageEnemy( j, calcSkillPower( j ), skillHitCount, playerUnits[activeUnit].critChance );
								}
							}
						}
					}
					else if ( GameCanvas.skills[ skillId ].kind == 2 )
					{
						if ( GameCanvas.skills[ skillId ].targetType == 0 )
						{
							healPlayer( targetUnit, calcSkillPower( targetUnit ), skillHitCount, playerUnits[activeUnit].critChance );
						}
						else
						{
							for( int j = 0; j < playerUnits.length; j++ )
							{
								if( !playerUnits[j].isDead )
								{
									healPlayer( j, calcSkillPower( j ), skillHitCount, playerUnits[activeUnit].critChance );
								}
							}
						}
					}
					else if ( GameCanvas.skills[ skillId ].kind == 3 )
					{
						// Kind-3 party skills by id: 0 and 2 restore MP, 3 raises defense, 4 magic
						// defense, 5 and 6 magic attack and 7 crit chance. tickStatus counts each
						// buff down on the holder's turns.
						if( skillId == 0 || skillId == 2 )
						{
							// MP restored is basePower plus scalePercent of maxMp, capped at
							// maxMp. The popup shows the full amount even when capped.
							int skillPower = GameCanvas.skills[ skillId ].basePower + GameCanvas.skills[ skillId ].scalePercent * playerUnits[ targetUnit ].maxMp / 100;
							playerUnits[ targetUnit ].mp += skillPower;
								
							if( playerUnits[ targetUnit ].mp > playerUnits[ targetUnit ].maxMp ) 
							{
								playerUnits[ targetUnit ].mp = playerUnits[ targetUnit ].maxMp;
							}
								
							int[] atkNumEffect = new int[] 
							{ 
								2, 
								skillPower, 
								playerUnits[ targetUnit ].posX, 
								playerUnits[ targetUnit ].posY - playerUnits[ targetUnit ].getSize().height / 2 - 15,
								0
							};
							
							damageNumbers.addElement( atkNumEffect );
						}
						else if( skillId == 3 )
						{
							// A running defense buff is removed before the new one is added, so
							// buffs do not stack on the stat. The new amount also grows from the
							// old one. For example, basePower 10, scalePercent 50 and an old
							// amount of 10 give 10 + 5 = 15.
							if ( playerUnits[ targetUnit ].defBuffTurns > 0 ) playerUnits[ targetUnit ].defense -= playerUnits[ targetUnit ].defBuffAmount;
							
							playerUnits[ targetUnit ].defBuffTurns = 3;
							playerUnits[ targetUnit ].defBuffAmount = GameCanvas.skills[ skillId ].basePower + playerUnits[ targetUnit ].defBuffAmount * GameCanvas.skills[ skillId ].scalePercent / 100;
							playerUnits[ targetUnit ].defense += playerUnits[ targetUnit ].defBuffAmount;
						}
						else if( skillId == 4 )
						{
							// The other buffs replace any running buff of the same type with a
							// fixed basePower amount: 2 turns for magic defense, 5 for magic
							// attack and 3 for crit.
							if ( playerUnits[ targetUnit ].mdefBuffTurns > 0 ) playerUnits[ targetUnit ].magicDefense -= playerUnits[ targetUnit ].mdefBuffAmount;
							
							playerUnits[ targetUnit ].mdefBuffTurns = 2;
							playerUnits[ targetUnit ].mdefBuffAmount = GameCanvas.skills[ skillId ].basePower;
							playerUnits[ targetUnit ].magicDefense += playerUnits[ targetUnit ].mdefBuffAmount;
						}
						else if( skillId == 5 || skillId == 6 )
						{
							if ( playerUnits[ targetUnit ].matkBuffTurns > 0 ) playerUnits[ targetUnit ].magicAttack -= playerUnits[ targetUnit ].matkBuffAmount;
							
							playerUnits[ targetUnit ].matkBuffTurns = 5;
							playerUnits[ targetUnit ].matkBuffAmount = GameCanvas.skills[ skillId ].basePower;
							playerUnits[ targetUnit ].magicAttack += playerUnits[ targetUnit ].matkBuffAmount;
						}
						else if( skillId == 7 )
						{
							if ( playerUnits[ targetUnit ].critBuffTurns > 0 ) playerUnits[ targetUnit ].critChance -= playerUnits[ targetUnit ].critBuffAmount;
							
							playerUnits[ targetUnit ].critBuffTurns = 3;
							playerUnits[ targetUnit ].critBuffAmount = GameCanvas.skills[ skillId ].basePower;
							playerUnits[ targetUnit ].critChance += playerUnits[ targetUnit ].critBuffAmount;
						}
					}
					else if ( GameCanvas.skills[ skillId ].kind == 4 )
					{
						// Revive: the target is set alive at 10% of maxHp and maxMp and returns to
						// idle.
						playerUnits[ targetUnit ].isDead = false;
						playerUnits[ targetUnit ].hp = playerUnits[ targetUnit ].maxHp * 10 / 100;
						playerUnits[ targetUnit ].mp = playerUnits[ targetUnit ].maxMp * 10 / 100;
								
						playerUnits[ targetUnit ].setAction( 0 );
					}
				}
			}
		}

		skillFrame++;
		
		// The check is an exact match on skillEndFrame, so the tick count set in prepareSkill
		// decides when the skill ends.
		if ( skillFrame == skillEndFrame )
		{
			if( state == PHASE_ENEMY_SKILL ) enemyUnits[ activeUnit ].setAction( 0 );
			else playerUnits[ activeUnit ].setAction( 0 );
			
			setState( PHASE_TICK );
		}
	}
	
	/**
	 * Draws the skill sprites without advancing them, since updateSkill does that. With more than
	 * one sprite they are drawn in posY order and those over dead units are skipped.
	 */
	private void renderSkillAnim( Graphics g )
	{
		int[] zorder = new int[ skillSprites.length ];
		
		if( skillSprites.length == 1 )
		{
			skillSprites[ 0 ].draw( g );
			
			return;
		}
		
		for ( int i = 0; i < zorder.length; i++ ) zorder[ i ] = i; 
		
		for ( int i = 0; i < zorder.length - 1; i++ )
		{
			for ( int j = i + 1; j < zorder.length; j++ )
			{
				if ( skillSprites[ zorder[ i ] ].posY > skillSprites[ zorder[ j ] ].posY )
				{
					int t = zorder[ i ];
					zorder[ i ] = zorder[ j ];
					zorder[ j ] = t;
				}
			}
		}
		
		for ( int i = 0; i < zorder.length; i++ )
		{
			// Sprite index equals unit index on the side the skill affects: offensive skills cover
			// the opposing side, and others cover the caster's side.
			if ( state == PHASE_ENEMY_SKILL )
			{
				if ( GameCanvas.skills[ skillId ].kind < 2 )
				{
					if( playerUnits[ zorder[ i ] ].isDead ) continue;
				}
				else
				{
					if( enemyUnits[ zorder[ i ] ].isDead ) continue;
				}
			}
			else
			{
				if ( GameCanvas.skills[ skillId ].kind < 2 )
				{
					if( enemyUnits[ zorder[ i ] ].isDead ) continue;
				}
				else
				{
					if( playerUnits[ zorder[ i ] ].isDead ) continue;
				}
			}
			
			skillSprites[ zorder[ i ] ].draw( g );
		}
	}
	
	/**
	 * Returns the total power of the current skill against one target. Kind 0 uses attack ×
	 * scalePercent / 100 + basePower - defense, kind 1 uses the magic stats, kind 2 heals without
	 * defense and any other kind gives 0. For example, attack 80, scale 150, base 20 and defense
	 * 50 give 120 + 20 - 50 = 90.
	 */
	private int calcSkillPower( int target )
	{
		int skillPower = 0;
		
		if ( state == PHASE_ENEMY_SKILL )
		{
			if ( GameCanvas.skills[ skillId ].kind == 0 )
			{
				skillPower =  enemyUnits[ activeUnit ].attack * GameCanvas.skills[ skillId ].scalePercent / 100 + GameCanvas.skills[ skillId ].basePower - playerUnits[ target ].defense;
			}
			else if ( GameCanvas.skills[ skillId ].kind == 1 )
			{
				skillPower = enemyUnits[ activeUnit ].magicAttack * GameCanvas.skills[ skillId ].scalePercent / 100 + GameCanvas.skills[ skillId ].basePower - playerUnits[ target ].magicDefense;
			}
			else if ( GameCanvas.skills[ skillId ].kind == 2 )
			{
				skillPower = enemyUnits[ activeUnit ].magicAttack * GameCanvas.skills[ skillId ].scalePercent / 100 + GameCanvas.skills[ skillId ].basePower;
			}
		}
		else
		{
			if ( GameCanvas.skills[ skillId ].kind == 0 )
			{
				skillPower =  playerUnits[ activeUnit ].attack * GameCanvas.skills[ skillId ].scalePercent / 100 + GameCanvas.skills[ skillId ].basePower - enemyUnits[ target ].defense;
			}
			else if ( GameCanvas.skills[ skillId ].kind == 1 )
			{
				skillPower = playerUnits[ activeUnit ].magicAttack * GameCanvas.skills[ skillId ].scalePercent / 100 + GameCanvas.skills[ skillId ].basePower - enemyUnits[ target ].magicDefense;
			}
			else if ( GameCanvas.skills[ skillId ].kind == 2 )
			{
				skillPower = playerUnits[ activeUnit ].magicAttack * GameCanvas.skills[ skillId ].scalePercent / 100 + GameCanvas.skills[ skillId ].basePower;
			}
		}
				
		return skillPower;
	}
	
	/**
	 * Chooses the acting enemy's move: its skill with probability skillChance, otherwise a plain
	 * attack on a random living party member. The map battle's slot 0 also counts turns and
	 * follows aiMode.
	 */
	private void enemyTurn()
	{
		if( fromMap == true && activeUnit == 0 )
		{
			turnCounter++;
			
			switch ( aiMode ) 
			{
			case 0:
				
				int dice = Gfx.randomInt( 0, 100 );
				
				if ( dice < enemyUnits[ activeUnit ].skillChance )
				{
					skillId =  enemyUnits[ activeUnit ].skillId;
					skillTargetType = GameCanvas.skills[ enemyUnits[ activeUnit ].skillId ].targetType;
					
					// Targets are drawn at random until a living party member comes up. The defeat
					// check in update ends the battle before this phase runs once no member is
					// alive.
					do
					{
						targetUnit = Gfx.randomInt( 0, playerUnits.length );
					}
					while( playerUnits[ targetUnit ].isDead );
					
					// Heal and buff skills (kinds 2 and 3) aim at the caster's own index instead.
					if( GameCanvas.skills[ enemyUnits[ activeUnit ].skillId ].kind == 2 || GameCanvas.skills[ enemyUnits[ activeUnit ].skillId ].kind == 3 ) targetUnit = activeUnit; 
					
					// The skill's MP is taken without checking that the enemy has enough.
					enemyUnits[ activeUnit ].mp -= GameCanvas.skills[ enemyUnits[ activeUnit ].skillId ].mpCost;
					
					setState( PHASE_ENEMY_SKILL );
				}
				else
				{
					do
					{
						targetUnit = Gfx.randomInt( 0, playerUnits.length );
					}
					while( playerUnits[ targetUnit ].isDead );	
					
					// Enemies with an effect sprite attack from where they stand, and the rest
					// walk to the target first.
					if( enemyEffects[ activeUnit ] != null ) setState( PHASE_ENEMY_PLAY_EFFECT );
					else setState( PHASE_ENEMY_MOVE_ATK );
				}
				
				return;
			default:
				
				// Map-battle slot 0 with an aiMode other than 0 never casts and only attacks.
				do
				{
					targetUnit = Gfx.randomInt( 0, playerUnits.length );
				}
				while( playerUnits[ targetUnit ].isDead );
				
				if( enemyEffects[ activeUnit ] != null ) setState( PHASE_ENEMY_PLAY_EFFECT );
				else setState( PHASE_ENEMY_MOVE_ATK );
				
				return;
			}		
		}
		else
		{
			int dice = Gfx.randomInt( 0, 100 );
			
			if ( dice < enemyUnits[ activeUnit ].skillChance )
			{
				skillId =  enemyUnits[ activeUnit ].skillId;
				skillTargetType = GameCanvas.skills[ enemyUnits[ activeUnit ].skillId ].targetType;
				
				do
				{
					targetUnit = Gfx.randomInt( 0, playerUnits.length );
				}
				while( playerUnits[ targetUnit ].isDead );
				
				if( GameCanvas.skills[ enemyUnits[ activeUnit ].skillId ].kind == 2 || GameCanvas.skills[ enemyUnits[ activeUnit ].skillId ].kind == 3 ) targetUnit = activeUnit; 
				
				enemyUnits[ activeUnit ].mp -= GameCanvas.skills[ enemyUnits[ activeUnit ].skillId ].mpCost;
				
				setState( PHASE_ENEMY_SKILL );
				
				return;
			}
			else
			{
				do
				{
					targetUnit = Gfx.randomInt( 0, playerUnits.length );
				}
				while( playerUnits[ targetUnit ].isDead );	
				
				if( enemyEffects[ activeUnit ] != null ) setState( PHASE_ENEMY_PLAY_EFFECT );
				else setState( PHASE_ENEMY_MOVE_ATK );	
				
				return;
			}
		}
	}
	
	/**
	 * Ends the battle. It writes HP and MP back to the heroes, grants experience, gold, drops and
	 * art experience on a win, and moves to the victory-text or end phase.
	 */
	private void endBattle( boolean won )
	{
		fixedEnemies = false;
		this.won = won;
		
		for ( int i = 0; i < playerUnits.length; i++ )
		{
			// templateId holds the roleId set in load step 4, so each fighter finds its hero
			// record.
			int roleId = playerUnits[ i ].templateId;
			int heroIndex = game.findRoleIndex( roleId );
			
			game.heroes[ heroIndex ].hp = playerUnits[ i ].hp;
			game.heroes[ heroIndex ].mp = playerUnits[ i ].mp;

			// A fallen hero comes back with 10% of maxHp, for example 25 from 250. MP is then
			// refilled to maxMp whatever it was in battle.
			if ( game.heroes[ heroIndex ].hp < 1 )
			{
				game.heroes[ heroIndex ].hp = ( game.heroes[ heroIndex ].maxHp * 10 / 100 );
			}
			
			game.heroes[ heroIndex ].mp =  (game.heroes[ heroIndex ].maxMp );
		}
		
		if ( won )
		{
			for ( int i = 0; i < playerUnits.length; i++ )if ( !playerUnits[ i ].isDead )playerUnits[ i ].setAction( 0 );
			
			if ( fromMap )
			{
				game.showText( "得到经验:" + expGain, 0, true );
				
				for( int i = 0; i < playerUnits.length; i++ )
				{
					// Every party member, dead or alive, gets the full amount rather than a split.
					game.addExperience( playerUnits[ i ].templateId, expGain );
				}
			}
			else
			{
				int baseExp = 0;
				
				// Random-encounter experience is level × 15 + 10 summed over the enemies. For
				// example, two level-3 enemies give 55 each, 110 in total.
				for ( int i = 0; i < enemyUnits.length; i++ )
				{
					baseExp += enemyUnits[ i ].level * 15 + 10;
				}
				
				game.showText( "得到经验:" + baseExp, 0, true );
				
				for ( int i = 0; i < playerUnits.length; i++ )
				{
					game.addExperience( playerUnits[ i ].templateId, baseExp );
				}
			}
			
			// goldGained is reset before dropLoot adds each enemy's gold, and the total goes to
			// the bag once.
			goldGained = 0;
			
			for ( int i = 0; i < enemyUnits.length; i++ )dropLoot( enemyUnits[ i ].templateId, enemyUnits[ i ].level );
			
			GameCanvas.bag.money += goldGained;
			game.showText( "得到金钱:" + goldGained, 0, true );
			
			for ( int i = 0; i < playerUnits.length; i++ )
			{	
				int heroIndex = game.findRoleIndex( playerUnits[ i ].templateId );
				// Each of the three equipped art slots gains level × 30 + 20 experience. For
				// example, level 4 gives 140 per slot.
				game.addArtExperience( playerUnits[ i ].templateId, game.heroes[ heroIndex ].equippedArts[0], playerUnits[ i ].level * 30 + 20 );
				game.addArtExperience( playerUnits[ i ].templateId, game.heroes[ heroIndex ].equippedArts[1], playerUnits[ i ].level * 30 + 20 );
				game.addArtExperience( playerUnits[ i ].templateId, game.heroes[ heroIndex ].equippedArts[2], playerUnits[ i ].level * 30 + 20 );
			}
			
			// A win waits in PHASE_VICTORY_TEXT until its messages are shown. A loss or an escape
			// goes straight to PHASE_END.
			setState( PHASE_VICTORY_TEXT );
		}
		else
		{
			setState( PHASE_END );
		}
	}
		
	/**
	 * Records the kill for mission progress, then finds the drop row for this enemy template and
	 * level block and rolls its gold, items and equipment.
	 */
	private void dropLoot( int enemyTemplate, int level )
	{		
		for( int i = 0; i < GameCanvas.killProgress.size(); i++ )
		{
			// requirements holds pairs of enemy template and a second value. Every matching pair
			// counts one kill on its counter.
			for( int j = 0; j < ( (PartyMember) GameCanvas.killProgress.elementAt( i ) ).progress.length; j++ )
			{
				if( GameCanvas.missions[ ( (PartyMember) GameCanvas.killProgress.elementAt( i ) ).id ].requirements[ 2 * j ] == enemyTemplate )
				{
					( (PartyMember) GameCanvas.killProgress.elementAt( i ) ).progress[ j ]++;
				}
			}
		}		
		
		// Levels are grouped in fives: levels 1 to 5 give block 0 and 6 to 10 give block 1. The
		// boss's level -1 gives -2 / 5, which Java truncates to 0. Levels of -5 or lower give a
		// negative block, which is clamped.
		int levelBlock = ( level - 1 ) / 5;
				
		if ( levelBlock < 0 ) levelBlock = 0;
		
		//
		// Check enemy table and level block
		//
		
		boolean found = false;
		
		for ( int i = 0; i < GameCanvas.chances.length; i++ ) 
		{
			if ( GameCanvas.chances[ i ].enemyId == enemyTemplate )
			{
				if ( GameCanvas.chances[ i ].levelBlock == levelBlock )
				{
					found = true;
					
					goldGained += GameCanvas.chances[ i ].gold;
					
					//
					// Loop through all possible consumables for this enemy and roll its chance to drop
					//
						
					for ( int j = 0; j < GameCanvas.chances[ i ].dropItems.length / 2; j++ )
					{
						int chance = Gfx.randomInt( 0, 100 );
							
						// Consumable drops are pairs of item id and percent chance, and each pair
						// is rolled on its own.
						if ( chance < GameCanvas.chances[ i ].dropItems[ j * 2 + 1 ] )game.grantItem( GameCanvas.chances[ i ].dropItems[ j * 2 ], 1 );
					}
					
					//
					// The map boss drops exactly one weighted equip, others roll each equip
					//
					
					if ( fromMap && enemyTemplate == enemyTypeIndex )
					{
						int totalChance = 0;
						
						for ( int j = 0; j < GameCanvas.chances[ i ].equipDrops.length / 2; j++ )
						{
							totalChance += GameCanvas.chances[ i ].equipDrops[ j * 2 + 1 ];
						}
						
						// Weighted pick. For example, weights 10, 30 and 60 with a roll of 45 pass
						// the first (45 - 10 = 35) and the second (35 - 30 = 5) and grant the
						// third. At most one equipment drops.
						int chance = Gfx.randomInt( 0, totalChance );
						
						for ( int j = 0; j < GameCanvas.chances[ i ].equipDrops.length / 2; j++ )
						{	
							if ( chance < GameCanvas.chances[ i ].equipDrops[ j * 2 + 1 ] )
							{
								game.grantEquipment( GameCanvas.chances[ i ].equipDrops[ j * 2 ], 1 );
								
								break;
							}
							else chance -= GameCanvas.chances[ i ].equipDrops[ j * 2 + 1 ];
						}
					}
					else
					{
						for ( int j = 0; j < GameCanvas.chances[ i ].equipDrops.length / 2; j++ )
						{
							// Other enemies roll each equipment entry independently against its
							// percent, so several may drop.
							int chance = Gfx.randomInt( 0, 100 );
							
							if ( chance < GameCanvas.chances[ i ].equipDrops[ j * 2 + 1 ] )
							{
								game.grantEquipment( GameCanvas.chances[ i ].equipDrops[ j * 2 ], 1 );
							}
						}
					}
							
					// Only the first matching row is used.
					break;
				}
			}
		}
		
		if ( !found )
		{
			// A missing drop row only logs the template and level block to the console.
			System.out.println( "没有掉落" + enemyTemplate + "   " + levelBlock );
		}
	}
	
	
	/**
	 * Counts down each of the four buffs at the start of the fighter's turn. At 1 the buff expires
	 * and its amount is removed from the stat. A 3-turn buff therefore runs 3 → 2 → 1 and is
	 * removed at the third turn start.
	 */
	private static void tickStatus( Fighter fighter )
	{
		if( fighter.defBuffTurns > 1 ) fighter.defBuffTurns--; 
		else if( fighter.defBuffTurns == 1 ) 
		{
			fighter.defBuffTurns = 0;
			fighter.defense -= fighter.defBuffAmount;
			fighter.defBuffAmount = 0;
		}
		
		if( fighter.mdefBuffTurns > 1 ) fighter.mdefBuffTurns--;
		else if( fighter.mdefBuffTurns == 1 ) 
		{
			fighter.mdefBuffTurns = 0;
			fighter.magicDefense -= fighter.mdefBuffAmount;
			fighter.mdefBuffAmount = 0;
		}
		
		if( fighter.critBuffTurns > 1 ) fighter.critBuffTurns--;
		else if( fighter.critBuffTurns == 1 ) 
		{
			fighter.critBuffTurns = 0;
			fighter.critChance -= fighter.critBuffAmount;
			fighter.critBuffAmount = 0;
		}
		
		if( fighter.matkBuffTurns > 1 ) fighter.matkBuffTurns--;
		else if( fighter.matkBuffTurns == 1 ) 
		{
			fighter.matkBuffTurns = 0;
			fighter.magicAttack -= fighter.matkBuffAmount;
			fighter.matkBuffAmount = 0;
		}
	}
}
