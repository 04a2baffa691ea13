/*
 * Shared constant tables for the game, kept in an interface so that a class implementing it can
 * use the names without qualifying them. They hold the Spanish screen texts, menu labels and help
 * pages, small integer codes for states, weapons, items and directions, and numeric tables of
 * sizes, speeds, animation frames and per-phase values. Fields of an interface are implicitly
 * public, static and final. Final fixes only the array reference, so any element can still be
 * rewritten at run time and every reader sees the new value.
 */
package pang;

public interface GameConstants
{
    /**
     * Texts are looked up by position, indices 0 to 45, so inserting one shifts every later index.
     * "Fase ", "PUNTOS : ", "Bonus: " and "Posicion : " end in a space so a number can follow, and
     * index 8 is a single space.
     */
    public final static String   messages[] = {"Continuar", "Menu", "Cargando", "Fase ", "Volver", "Borrar", "Records", "Controles", " ", "Ok", "pulsa una tecla", "Nuevo record!", "Introduce tu nombre", "PUNTOS : ", "FIN", "TIEMPO AGOTADO", "FASE COMPLETADA", "GAME OVER", "última fase", "Selecciona fase", "FASES", "NO DISPONIBLE", "TOTAL PUNTOS", "Bonus: ", "¡Preparado!", "Si", "No", "enviando record...", "registro usuario...", "error registrando", "error enviando", "Enviar record al", "torneo Pang 2004?", "record enviado!", "Tu puntuacion:", "Nombre de usuario", "Password", "Introduce password", "Registrate en", "Movistar e-mocion.", "TRUCO ACTIVO", "Coste: 0,30 euros.", "Volver a intentarlo?", "Puntuacion enviada!", "Posicion : ", "Puntos del primero:"};     // Textos
    /**
     * Row 0 has five labels and row 1 has three, read as optMenu[row][item]. Because the rows
     * differ in length, a loop must use each row's own length.
     */
    public final static String   optMenu[][] = {{"records>", "controles>", "jugar>", "opciones>", "salir>"}, {"vibracion", "sonido", "menu>"}};
    
    /**
     * Index 0 is the no label and 1 the si label, so a setting held as 0 for off or 1 for on picks
     * its text directly.
     */
    public final static String   strConf[] = {" no>", " si>"};
    
    /**
     * Ten pages of three to six lines each. Page 0 lists the digit keys for moving and firing,
     * page 1 gives the objective, whose 20 phases equal maxPhases, and pages 2 to 9 describe
     * pickups.
     */
    public final static String   infoTxt[][] = {{"MOVIMIENTO", " 6 : Derecha", " 4 : Izquierda", " 2 : Arriba", " 8 : Abajo", " 1, 3, 5 : Disparo"}, {"OBJETIVO", "Elimina todas las", "bolas de cada una", "de las 20 fases que", "componen el juego."}, {"   Permite hasta", "   dos disparos", "   simultaneos."}, {"Genera rafagas de", "disparos en forma", "de balas."}, {"El disparo queda", "pegado al entorno", "durante un tiempo."}, {" Genera un escudo", " que te protegera", " hasta el impacto", " de alguna bola."}, {"Explota todas las", "bolas hasta su nivel", "mas reducido."}, {"Paraliza las bolas", "durante un tiempo", "determinado."}, {"Da tiempo extra y", "ralentiza las bolas", "durante un tiempo."}, {"  Proporciona una", "  vida extra."}};
    
    /**
     * Several tables below have lengths that are multiples of this value. phaseFlags, traits,
     * charCmds and featureSequence hold 20 entries, bubbUpdate_ObjProb and bubbUpdate_ObjProbC
     * hold 40, bubbUpdate_ObjProbT holds 60 and levelParams holds 80.
     */
    public final static int      maxPhases = 20;
    public final static byte     initState = 0;
    public final static byte     startState= 1;
    public final static byte     pauseState= 2;
    /**
     * Indexed by the three state codes above: initState 0 maps to 2, which is pauseState, while
     * startState and pauseState both map to 0, which is initState.
     */
    public final static byte      nextState[] = {2, 0, 0};
    /**
     * Same value as mainH, 108.
     */
    public final static short    mainW = 108;
    public final static byte     basic = 0;
    public final static byte     laser = 1;
    public final static byte     caltrop = 2;
    public final static byte     timeGlass = 3;
    public final static byte     grenade = 4;
    public final static byte     bomb = 5;
    public final static byte     shield = 6;
    public final static byte     stop = 8;
    /**
     * speed has the same value as grenade, 4, so the two cannot both be case labels in one switch,
     * because Java rejects duplicate case constants.
     */
    public final static byte     speed = 4;
    /**
     * The two rows hold 11 and 9 entries, so each needs its own bound.
     */
    public final static byte     ballsSprites[][] = {{50, 50, 55, 55, 57, 57, 56, 56, 53, 53, 53}, {49, 50, 51, 49, 50, 51, 55, 56, 57}};
    public final static byte     objW = 16;
    public final static byte     powDelay = 66;
    public final static byte     touch = 0;
    /**
     * These five values are distinct powers of two, so several can be OR-ed into one byte and each
     * tested with &; for example, GL_TEXTURE_2D | GL_BLEND is 6.
     */
    public final static byte     GL_QUADS = 1;
    public final static byte     GL_TEXTURE_2D = 2;
    public final static byte     GL_BLEND = 4;
    public final static byte     GL_COLOR_BUFFER_BIT = 8;
    public final static byte     GL_DEPTH_BUFFER_BIT = 16;
    /**
     * These codes run from 0 to 9 with 5 left unused, and last is 127, the largest byte value.
     */
    public final static byte     none = 0;
    public final static byte     activo = 1;
    public final static byte     GL_FLAT = 2;
    public final static byte     bola = 3;
    public final static byte     title = 4;
    public final static byte     powerup = 6;
    public final static byte     death = 7;
    public final static byte     harpoon = 8;
    public final static byte     end = 9;
    public final static byte     last = 127;
    /**
     * In these one-element arrays the element can be changed at run time, unlike a plain final
     * field.
     */
    public final static boolean  screenHeight[] = {false};
    public final static boolean  fontHeight[] = {true};
    public final static short    objSpx[] = {128, 1};
    public final static byte     objFr[] = {5, 45};
    public final static short    mainH = 108;
    /**
     * Declared long, so arithmetic that mixes it with ints is carried out in long.
     */
    public final static long     finishDelay = 75L;
    public final static short    charsSh[] = {128, 28, 88, 16, 32, 32};
    
    public final static byte     plMove[] = {0, 1, 2};
    public final static boolean  enablftr[] = {true, true, false};
    public final static short    bolaSprSzx[] = {128, 128};
    public final static byte     screenWidth[] = {45};
    public final static byte     fontWidth[] = {4};
    public final static byte     bolaFrameDc = 3;
    public final static byte     bolaFrameDs = 4;
    public final static short    playerSize[] = {8, 16};
    /**
     * new boolean[]{true} builds the same kind of one-element array as the brace form above, so
     * soundEnable[0] can be switched at run time even though the field is final.
     */
    public final static boolean  soundEnable[] = new boolean[]{true};
    public final static byte     animFrmStep[] = {5, 7, 8, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 9, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6};
    /**
     * Five scores in non-increasing order.
     */
    public final static int      defaultScores[] = {300000, 250000, 200000, 100000, 100000};
    public final static byte     hitDelay = 5;
    public final static byte     infoDims[] = {68, 6};
    public final static byte     fontDefW[] = {11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 12, 12};
    public final static short    tileCharSpeed[] = {16, 15, 16, 16, 16, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 14, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 24, 23, 24, 22, 24, 24};
    public final static short    fontGlyphSizes[] = {10, 12};
    public final static short    frameSizes[] = {8, 8, 8, 9, 8, 9, 8, 9, 8, 9, 8, 9, 8, 9, 8, 7, 8, 9, 8, 9, 8, 9, 8, 9, 8, 9};
    public final static short    playerHitbox[] = {12, 12};
    public final static int      upTouchEv = 165000;
    public final static int      dwnTouchEv = 200000;
    /**
     * moveMask is 0 and the names that follow take 1 to 12 with no gaps.
     */
    public final static byte     moveMask = 0;
    public final static byte     purple = 1;
    public final static byte     hybsolate = 2;
    public final static byte     dried = 3;
    public final static byte     shinobi = 4;
    public final static byte     forest = 5;
    public final static byte     delay = 6;
    public final static byte     clamp = 7;
    public final static byte     ambient = 8;
    public final static byte     light = 9;
    public final static byte     spin = 10;
    public final static byte     hit = 11;
    public final static byte     idle = 12;
    /**
     * Three levels numbered 0 to 2.
     */
    public final static byte     low = 0;
    public final static byte     mid = 1;
    public final static byte     high = 2;
    /**
     * Nine rows, each holding one to six entries.
     */
    public final static int      shapes[][] = {{8}, {0, 1, 2, 3}, {5, 5, 12, 6, 6, 12}, {12, 5, 5, 12, 6, 6}, {9, 8}, {10}, {11}, {4}, {7}};
    public final static byte     goLevel[] = {1, 1, 4, 0, 6, 0, 6, 0, 2, 1, 1, 1, 1, 0, 1, 0, 1, 0};
    /**
     * By the comment below, 29 columns of 8 give 232 and 22 rows of 10 give 220, the two values of
     * playfield.
     */
    public final static short    tileSize[] = {8, 10};
    /**
     * The playfield is 29 x 22 tiles of tileSize, drawn on screen at x 4, y 10.
     */
    public final static short    playfield[] = {232, 220};
    /**
     * fieldSize and playfieldSize refer to the same array object as playfield, not copies. A write
     * to fieldSize[0] is therefore seen through playfield[0] and playfieldSize[0], and fieldSize
     * == playfield is true.
     */
    public final static short    fieldSize[] = playfield;
    public final static short    playfieldSize[] = playfield;
    public final static short    blockSize[] = {20, 20};
    public final static short    speedRatio[] = {6, 10, 6, 10, 6, 10, 6, 10, 6, 10, 6, 10, 6, 5, 6, 5};
    public final static byte     posID[] = {13, 13, 13, 13, 14, 14, 15, 15};
    public final static byte     noFrC = 6;
    public final static byte     winnerSize = 4;
    public final static int      levCompl = 40000;
    /**
     * Four directions, 0 to 3, in the order down, right, up, left. Adding 2 modulo 4 gives the
     * opposite one: t_right 1 + 2 is t_left 3, and t_up 2 + 2 wraps to t_down 0.
     */
    public final static byte     t_down = 0;
    public final static byte     t_right = 1;
    public final static byte     t_up = 2;
    public final static byte     t_left = 3;
    public final static short    spriteSizes[] = {16, 16, 12, 12, 8, 8, 6, 6, 16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6, 16, 16, 16, 16, 12, 12, 12, 12, 8, 8, 8, 8};
    public final static byte     part_n[] = {6, 6, 6, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 16, 16, 16, 16, 16, 16};
    /**
     * axis_y is 0 and the next three names take 1 to 3.
     */
    public final static byte     axis_y = 0;
    public final static byte     laserDelay = 1;
    public final static byte     pairMode = 2;
    public final static byte     tripleMode = 3;
    public final static byte     leftSide = 0;
    public final static byte     rightSide = 1;
    public final static int      tTime_0 = 45000;
    public final static int      tTime_1 = 70000;
    public final static short    ballScores[] = {800, 1500, 2000, 2400};
    public final static byte     pointsPowerup[] = {6, 60, 59, 60};
    public final static byte     objSpxStd[] = {61, 62, 8, 62};
    /**
     * accelTable is 2 × 4 and speedTable is 4 × 4, while baseSpeed has three entries and speedStep
     * two, so valid index ranges differ between these tables.
     */
    public final static int      accelTable[][] = {{1200, 2000, 3000, 5000}, {1200, 1900, 2800, 4500}};
    public final static int      speedTable[][] = {{190000, 210000, 230000, 255000}, {190000, 200000, 210000, 210000}, {200000, 220000, 245000, 270000}, {200000, 220000, 180000, 210000}};
    public final static int      baseSpeed[] = {26000, 46000, 37500};
    public final static int      speedStep[] = {2000, 3000};
    public final static int      noShd = 0;
    public final static short    objStdPos[] = {116, 110};
    public final static byte     bolaFrmLatR[] = {7};
    public final static short    bolaFrmDy = 6;
    public final static short    xc = 3;
    public final static byte     featureSequence[] = {31, 7, 32, 7, 40, 39, 41, 39, 31, 7, 32, 7, 40, 39, 41, 39, 31, 7, 32, 7};
    public final static byte     featWeapon[] = {9, 63, 10, 63, 30, 65, 64, 65};
    public final static byte     textColInterval[] = {0, 1, 2, 5, 6, 8, 9, 10};
    public final static byte     in_gam[] = {106, 41, 106, 64, 68, 26, 48, 16, 29, 55};
    public final static short    tileSyPad[] = {4,  5};
    public final static byte     barDeltas[] = {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 30, 30, 30, 30, 30, 30, 25, 25, 25, 25, 25, 25, 25, 25};
    public final static short    itemSize[] = {10, 10};
    public final static byte     colorKeyBubb[] = {17, 18, 19, 20, 20, 20, 21, 21, 22, 23, 24, 24, 24, 24, 24, 53, 54, 55, 56, 57, 58};
    public final static int      keyWeaponCol = 130000;
    public final static byte     levelBgTileCount = 5;
    public final static short    tilesY[] = {10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 14, 12, 40, 11, 8, 5, 8, 8};
    public final static byte     bgLayer2[] = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 27, 28, 46, 46};
    public final static short    init_tile = 76;
    public final static short    in_bkg_index[] = {16, 16, 16, 16, 16, 16, 16, 16, 16, 13, 16, 13, 14, 12, 14, 12, 14, 12, 14, 12, 14, 12, 16, 13, 16, 13, 16, 13, 16, 13, 16, 13, 16, 13, 16, 15, 16, 15, 16, 13, 18, 16, 18, 17, 18, 18, 18, 18, 10, 10, 10, 10, 10, 10, 10, 4, 16, 16, 16, 13, 16, 10, 16, 12, 16, 15, 16, 16, 16, 16, 16, 15};
    public final static byte     feam[] = {47, 47, 47, 47, 47, 47, 48, 48, 48, 48, 48, 49, 49, 49, 49, 49, 49, 49, 49, 49, 50, 50, 50, 50, 51, 51, 51, 51, 52, 52, 52, 52, 52, 52, 52, 52};
    public final static byte     nine = 0;
    public final static byte     twelve = 1;
    public final static byte     three = 2;
    /**
     * Both fallSpeeds and walkSpeeds hold three entries.
     */
    public final static byte     fallSpeeds[] = {2, 3, 4};
    public final static byte     walkSpeeds[] = {2, 1, 1};
    /**
     * walkerAnimLengths repeats the row lengths of walkerAnims: 4, 1, 2, 1, 1. A row edit must
     * update the matching length, or reads either stop short or run past the row.
     */
    public final static byte     walkerAnims[][] = {{0, 1, 2, 1}, {3}, {4, 5}, {4}, {36}};
    public final static byte     walkerAnimLengths[] = {4, 1, 2, 1, 1};
    /**
     * platformAnimLengths holds 6, 3, 3, 1, 1, 4, the lengths of these six rows, and must be kept
     * in step with them.
     */
    public final static byte     platformAnims[][] = {{6, 7, 8, 9, 10, 11}, {12, 13, 14}, {15, 16, 17}, {18}, {19}, {20, 21, 22, 23}};
    public final static byte     platformAnimLengths[] = {6, 3, 3, 1, 1, 4};
    public final static byte     circlePath[] = {1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1, 1, -1, 1, 0};
    /**
     * flyerAnimLengths holds 1, 13, 2, 4, matching these four rows, and the same rule applies as
     * for the other length tables.
     */
    public final static byte     flyerAnims[][] = {{31}, {32, 28, 33, 28, 32, 31, 30, 29, 32, 28, 33, 28, 32}, {34, 35}, {20, 21, 22, 23}};
    public final static byte     flyerAnimLengths[] = {1,  13, 2, 4};
    public final static byte     flyerPath[] = {3, -2, 3, -3, 0, -3, -2, -3, -3, -3, -3, -2, -3, 0, -3, 2, -3, 3, -2, 3, 0, 3, 3, 3, 3, 2};
    public final static int      flyerOffsets[] = {8192, 180, 0, 16384, 0, 8192, 0, 0, 16384, 0, 16384, 8192, 180};
    public final static byte     charmapSize = 29;
    public final static byte     charProbW = 22;
    public final static byte     charProbH = 31;
    public final static byte     mode = 4;
    public final static byte     charB = 20;
    public final static short    charCmds[] = {100, 100, 100, 100, 100, 100, 120, 110, 120, 90, 60, 110, 100, 110, 80, 120, 120, 100, 100, 120};
    public final static byte     charStep = 10;
    public final static short    bubbOff = 100;
    public final static byte     bubbUpdate_ObjProb[] = {14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 20, 14, 19, 14, 8, 14, 20, 14, 20, 9, 20, 9, 20, 14, 7, 9, 20, 14, 20, 14, 9, 14, 20, 14, 20, 14, 19, 14, 20};
    public final static byte     bubbUpdate_ObjProbT[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 30, 0, 20, 0, 0, 0, 0, 60, 0, 30, 0, 30, 30, 0, 20, 0, 50, 0, 0, 30, 30, 0, 0, 0, 30, 30, 0, 0, 40, 0, 30, 0, 20, 0, 50, 0, 0, 0, 0, 0, 0, 0, 10, 0, 20};
    public final static byte     bubbUpdate_ObjProbC[] = {0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 87, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    public final static byte     itemWeights[] = {100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 50, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 10, 10, 0, 0, 50, 0, 0, 0, 0, 0, 0, 40, 0, 10, 20, 10, 10, 10, 20, 50, 20, 0, 0, 10, 0, 40, 5, 5, 5, 20, 20, 5, 0, 0, 0, 0, 0, 0, 0, 20, 20, 20, 0, 20, 10, 10, 40, 20, 0, 0, 20, 10, 10, 40, 10, 30, 10, 0, 10, 0, 20, 40, 0, 0, 20, 0, 0, 30, 0, 30, 10, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0, 30, 0, 30, 10, 10, 10, 10};
    public final static byte     phaseFlags[] = {1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 1, 0, 1};
    /**
     * There are 18 rows: the first eight hold three entries and the last ten hold four. The second
     * entry is 0 in every three-entry row and 1 in every four-entry row, so it marks whether a
     * fourth entry is present.
     */
    public final static byte     rule[][] = {{1, 0, 3}, {-1, 0, 3}, {1, 0, 2}, {-1, 0, 2}, {1, 0, 1}, {-1, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {1, 1, 1, 1}, {1, 1, 1, -1}, {-1, 1, 1, 1}, {-1, 1, 1, -1}, {1, 1, 0, 1}, {1, 1, 0, -1}, {-1, 1, 0, 1}, {-1, 1, 0, -1}, {-1, 1, 2, -1}, {1, 1, 2, 1}};
    public final static byte     traits[] = {1, 2, 8, 1, 14, 2, 12, 2, 10, 5, 2, 3, 5, 4, 2, 4, 4, 4, 16, 4};
    public final static byte     levelParams[] = {0, 1, 1, 1, 0, 1, 1, 1, 2, 2, 0, 0, 0, 1, 1, 1, 0, 2, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 3, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1};
    public final static byte     extraLife = 3;
    /**
     * The length is a multiple of three, so if the table is read in threes, adding or removing a
     * single value would shift every later group.
     */
    public final static short    boxes[] = {87, 60, 5, 36, 38, 4, 138, 38, 5, 4, 4, 0, 11, 31, 0, 18,     59, 0, 25, 87, 0, 171, 4, 1, 164, 31, 1, 157, 59, 1, 150, 87, 1, 87, 75, 6, 66, 102, 1, 60, 102, 1, 54, 102, 1, 48, 102, 1, 42, 102, 1, 36, 102, 1, 30, 102, 1, 109, 102, 0, 115, 102, 0, 121, 102, 0, 127, 102, 0, 133, 102, 0, 139, 102, 0, 145, 102, 0, 99, 15, 8, 76, 36, 11, 3, 10, 1, 3, 17, 1, 15, 10, 1, 15, 17, 1, 27, 10, 1, 27, 17, 1, 147, 10, 0, 147, 17, 0, 159, 10, 0, 159, 17, 0, 171, 10, 0, 171, 17, 0, 47, 58, 15, 130, 58, 13, 48, 57, 5, 122, 57, 4, 51, 3, 0, 93, 3, 0, 135, 3, 0, 75, 10, 0, 117, 10, 0, 93, 17, 0, 75, 24, 0, 117, 24, 0, 8, 43, 4, 166, 43, 5, 8, 104, 4, 166, 104, 5, 85, 6, 0, 72, 29, 7, 103, 29, 6, 79, 26, 7, 79, 85, 5, 95, 85, 4, 30, 56, 2, 66, 56, 2, 108, 56, 2, 144, 56, 2, 160, 19, 16, 19, 19, 6, 156, 19, 7, 79, 79, 2, 96, 79, 3, 19, 26, 6, 154, 26, 7, 33, 51, 6, 141, 51, 7, 62, 128, 3, 121, 128, 2, 15, 55, 4, 74, 55, 4, 90, 55, 5, 158, 55, 5, 87, 16, 6, 87, 16, 7, 5, 79, 2, 169, 79, 3, 4, 7, 0, 14, 7, 0, 24, 7, 0, 34, 7, 0, 171, 7, 1, 161, 7, 1, 151, 7, 1, 141, 7, 1, 53, 14, 1, 63, 14, 1, 73, 14, 1, 101, 14, 0, 111, 14, 0, 121, 14, 0, 73, 27, 0, 101, 27, 1, 36, 26, 6, 155, 99, 5, 29,     49, 10, 131, 103, 17};
}
