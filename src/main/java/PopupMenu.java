/*
 * A six-item purchase menu that slides up from GameScreen.baseY, lets the player step a selection
 * with key flags, and slides back down before passing a choice to GameScreen.finishPopup. reset
 * must run before each opening because it rewinds the state machine to STATE_OPENING and places
 * the menu. Each update call advances opening, opened and closing in turn. The public state and
 * open fields let other code know whether the menu is accepting input. paint draws each row with
 * one of two image ids, depending on whether GameData.coins covers that row's cost.
 */
import javax.microedition.lcdui.Graphics;

public class PopupMenu
{
    // Declaração dos estados dos menus
    private static final int STATE_OPENING = 0;
    private static final int STATE_MENU_OPENED = 1;
    private static final int STATE_CLOSING = 2;
    public static int state;

    /**
     * Cost of each item by index, also used by paint to pick the affordable image; item 0 costs 15
     * and item 5 costs 90.
     */
    private static int[] COST_THRESHOLDS = {15,30,45,60,75,90};
    
    // Constantes do lado de exibição dos menus
    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_CENTER = 2;
    
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int slideSpeed;
    public static boolean open = false;
    
    private static int selection;
    private static int scrollOffset = 0;
    private static final int ITEM_COUNT = 6;
    private static int pendingChoice;

    public static void reset( int xDest, int yDest, int side )
    {
        state = STATE_OPENING;
        menuWidth = SpriteSheet.getWidth(152);
        // Only SIDE_LEFT pins the menu to the left edge; SIDE_RIGHT and SIDE_CENTER both align it
        // to the right edge.
        menuX = ( side == SIDE_LEFT ? 0 : GameScreen.screenWidth - menuWidth );
        menuY = GameScreen.baseY;
        // Total height of the six rows; opening stops once menuY has risen this far above baseY.
        menuHeight = SpriteSheet.getHeight( 154 ) * ITEM_COUNT;
        slideSpeed = 25;
        selection = 0;
    }

    public static void paint( Graphics g )
    {
        final int itemH = SpriteSheet.getHeight(154);
        SpriteSheet.getWidth(154);
        final int bgY = menuY;
        for( int i = 0; i < ITEM_COUNT; i++ )
        {
            // Row i uses image 214+2i when affordable, otherwise 213+2i; for example row 2 with 40
            // coins fails 40 >= 45 and gets 217. scrollOffset stays 0, so the highlighted row is
            // the one whose index equals selection.
            drawItem( g, ( GameData.coins >= COST_THRESHOLDS[i] ? 214 + (i*2) : 213 + (i*2) ), menuX, bgY + 15 + itemH * i, ( scrollOffset + i == selection ) );
        }
        // The header sprite sits above the rows with its bottom edge 18 pixels below menuY,
        // clipped to its own box so it scrolls with the menu.
        SpriteSheet.draw( g, 152, menuX, ((menuY - SpriteSheet.getHeight(152)) + 18), 20, new int[] { menuX, (menuY - SpriteSheet.getHeight(152)) + 18, menuX + SpriteSheet.getWidth(152), menuY + 18 }, false);
        Renderer.drawSprite( g, 18, GameScreen.screenWidth, GameScreen.baseY, 10, GameScreen.screenRect,1);
    }

    public static void update()
    {
        if( state == STATE_OPENING )
        {
            open = false;
            // Rises slideSpeed (25) pixels a frame; with 20-pixel rows, menuHeight is 120 and the
            // menu opens after 5 frames (125 >= 120).
            menuY -= slideSpeed;
            if( menuY <= GameScreen.baseY - menuHeight )
                state = STATE_MENU_OPENED;
        } else
        if( state == STATE_MENU_OPENED )
        {
            open = true;
            // Each handled flag is cleared so one press moves one step. Flag 0 steps back and
            // wraps from 0 to 5, and flag 1 steps forward and wraps from 5 to 0.
            if( (GameScreen.keyPressed)[0] )
            {
                if( selection > 0 )
                    selection--;
                else
                {
                    selection = 5;
                }
                (GameScreen.keyPressed)[0] = false;
            } else if( (GameScreen.keyPressed)[1] )
            {
                if( selection < 5 )
                    selection++;
                else
                    selection = 0;
                
                (GameScreen.keyPressed)[1] = false;
            } else if( (GameScreen.keyPressed)[4] )
            {
                // Flag 4 attempts the purchase and starts closing, and flag 6 closes without
                // buying.
                purchase( selection );
                state = STATE_CLOSING;
                (GameScreen.keyPressed)[4] = false;
            } else if( (GameScreen.keyPressed)[6] )
            {
                state = STATE_CLOSING;
                (GameScreen.keyPressed)[6] = false;
                pendingChoice = 5;
            }
        } else if( state == STATE_CLOSING )
        {
            open = false;
            // Closing moves 35 pixels a frame, faster than opening, and hands pendingChoice to
            // GameScreen once menuY is back at or below baseY.
            menuY += slideSpeed + 10;
            if( menuY >= GameScreen.baseY )
                GameScreen.finishPopup( pendingChoice );
        }
    }

    private static void purchase( int item )
    {
        // An affordable item costs the same amount in both coins and points before
        // GameData.onPurchased runs. Both branches leave pendingChoice at 5, so finishPopup
        // receives 5 whether or not anything was bought.
        if( GameData.coins >= COST_THRESHOLDS[ item ] )
        {
            GameData.coins -= COST_THRESHOLDS[ item ];
            GameData.points -= COST_THRESHOLDS[ item ];
            GameData.onPurchased( item );
            pendingChoice = 5;
        } else
        {
            pendingChoice = 5;
        }
    }

    /**
     * clip is {left, top, right, bottom}. The frame fills that box, outlines it one pixel inside
     * the edge, and centres sprite id on it. The Graphics clip is left set to the box afterwards.
     */
    private static void drawFrame( Graphics g, int id, int side, int[] clip, int fillColor, int lineColor )
    {
        final int x1 = clip[0];
        final int y1 = clip[1];
        final int w = clip[2] - clip[0];
        final int h = clip[3] - clip[1];
        g.setClip( x1, y1, w, h );
        g.setColor( fillColor );
        g.fillRect( x1, y1, w, h );
        g.setColor( lineColor );
        g.drawRect( x1, y1, w - 1, h - 1 );

        Renderer.drawSprite( g, id, x1 + w / 2, y1 + h / 2, 5, clip, side );
    }

    private static void drawHighlight( Graphics g, int[] clip )
    {
        SpriteSheet.draw( g, 154, clip[ 0 ], clip[ 1 ], 6, clip, false );
    }

    private static void drawItem( Graphics g, int imageId, int x, int y, boolean selected )
    {
        if( imageId == -1 )
            return;

        final int bgId = 154;
        // Unselected rows use -1 as the overlay id.
        final int selId = ( selected ? 173 : -1 );
        
        // Cálculo da largura e altura para o ícone de plano de fundo
        final short bgWidth = SpriteSheet.getFrameWidth( bgId );
        final short bgHeight = SpriteSheet.getFrameHeight( bgId );

        final int[] bgClip = { x, y, x + bgWidth, y + bgHeight };

        // Cálculo da largura e altura para o ícone de seleção
        final short selWidth = SpriteSheet.getFrameWidth( selId );
        final short selHeight = SpriteSheet.getFrameHeight( selId );
        
        // Centres the selection overlay horizontally on the background; for example widths 40 and
        // 30 give an offset of 5.
        final int selX = ( ( bgWidth - selWidth ) / 2 );

        // Uses the same {left, top, right, bottom} layout as bgClip.
        final int[] selClip = { x + (( bgWidth - selWidth ) / 2), y, x + selX + selWidth, y + selHeight };

        // Desenho do plano de fundo
        SpriteSheet.draw( g, bgId, x, y, 20, bgClip, false );

        // Desenho do ícone de seleção centralizado
        SpriteSheet.draw( g, selId, x + selX, y, 20, selClip, false );

        // Desenho do ícone escolhido centralizado sobre o plano de fundo
        SpriteSheet.drawInClip( g, imageId, x + bgWidth / 2, y + bgHeight / 2, false, bgClip );
    }
}
