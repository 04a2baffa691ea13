/*
 * Holds the game's constant data as fields of an interface: Spanish screen text, menu labels and
 * help pages, plus numeric tables for sprites, balls, scores and phases. It has no methods, so a
 * class that implements it gets every field here and in GameConstants by its bare name. Four pairs
 * of tables are linked by length: one array lists the row lengths of another, so a row edited in
 * one no longer matches the other. The per-phase tables are sized for twenty phases. Two fields
 * are aliases of arrays inherited from GameConstants.
 */
package pang;

public interface GameData extends GameConstants
{
  /**
   * Fifty-four strings, looked up by position. "error enviando" appears twice, at positions 34 and
   * 42, so removing or reordering any entry shifts every later position. Entries such as "Fase ",
   * "PUNTOS : " and "Bonus: " end in a space, which keeps text placed right after them separated.
   */
  static final String[] texts={"Continuar","Menu","Cargando","Fase ","Volver","Borrar","Records",
                                     "Controles"," ","Ok","pulsa una tecla","Nuevo record","",
                                     "PUNTOS : ","FIN","TIEMPO AGOTADO","FASE COMPLETADA","GAME OVER",
                                     "última fase","Selecciona fase","FASES","NO DISPONIBLE",
                                     "TOTAL PUNTOS","Bonus: ","¡Preparado!","completado",
                                     "Nombre de usuario","Introduce tu nombre","Nuevo Record!",
                                     "Si","No","enviando record...","registrando usuario...",
                                     "error registrando","error enviando","Quieres enviar record",
                                     "al torneo Pang 2004?","record enviado!","tu nueva puntuacion:",
                                     "tu record en","operanet:"," puntos","error enviando","Password",
                                     "Introduce password","Registrate en la","comunidad de juegos","de Operanet Juegos.",
                                     "TRUCO ACTIVO","Coste : 0,30 euros.","Volver a intentarlo?","Puntuacion enviada!","Posicion en el Ranking: ","Puntuacion del primero:"}; 

 /**
  * Like every interface field, this array and the others declared without modifiers are implicitly
  * public, static and final. Final fixes only the reference, so elements can still be assigned at
  * run time. The first row has five labels and the second has two.
  */
 String[][] menu={{"records>","controles>","jugar>","opciones>","salir>"},
                {"sonido","menu>"}}; 
 /**
  * Position 0 holds the "no" label and position 1 holds the "si" label.
  */
 String[] onOffLabels={" no>"," si>"};

 
 /**
  * Ten pages of text lines. Only the first two open with a heading and an empty line. The other
  * eight have body text only and match the eight entries of helpIcons in count. The objective page
  * names twenty phases, the size used by the per-phase tables below.
  */
 String[][] helpPages={
                                    
                                 {
                                   "MOVIMIENTO",
                                   "",
                                   " 6 : Derecha",
                                   " 4 : Izquierda",
                                   " 2 : Arriba",
                                   " 8 : Abajo",
                                   " 1, 3, 5 : Disparo"
                                 },
                                 {
                                  
                                   "OBJETIVO",
                                   "",
                                   " Elimina todas las",
                                   " bolas de cada una",
                                   " de las 20 fases que",
                                   " componen el juego."
                                 },
                                 {
                                   "Permite hasta dos",
                                   "disparos simultaneos."
                                 },

                                 {
                                   " Genera rafagas de",
                                   " disparos en forma",
                                   " de balas."
                                 },
                               
                                 {
                                   " El disparo queda",
                                   " pegado al entorno",
                                   " durante un tiempo."
                                 },
                                 {
                                   " Genera un escudo",
                                   " que te protegera",
                                   " hasta el impacto",
                                   " de alguna bola."
                                 },
                                 {
                                   "Explota todas las",
                                   "bolas hasta su nivel",
                                   "mas reducido."
                                 },
                                 {
                                   " Paraliza las bolas",
                                   " durante un tiempo",
                                   " determinado."
                                 },
                                 {
                                   "Da tiempo extra",
                                   "y ralentiza las bolas",
                                   "durante un tiempo."
                                 },
                                 {
                                   "  Proporciona una", 
                                   "  vida extra."
                                  }
                                 
                               };
   static final byte[] menuDefaults={2,0,0};
   /**
    * Sixteen entries, the same count as hookAnimationCodes.
    */
   static final byte[] spriteFrameDurations={1,1,1,1,1,1,2,4,6,4,2,1,2,3,6,12}; 

   /**
    * The two rows differ in length, with eleven and nine values.
    */
   static final byte[][] cheatCodes={new byte[]{50,50,55,55,57,57,56,56,53,53,53}, new byte[]{49,50,51,49,50,51,55,56,57} };
   /**
    * A one-element array: final fixes the array, not its element, so the single flag can still be
    * changed while the program runs; the same holds for spritePalettes and fixedPalettes.
    */
   static final boolean[] soundEnabledFlags={false};
   static final boolean[] spritePalettes={true};
   static final short[] menuMusicCodes={176,1};
   static final byte[] ballSpriteInfo={31,34,37,40,43,45,5};
   /**
    * Five repeats of the pair 174, 154, which is the same pair as selectionSpriteCodes, followed
    * by 176, 208, 176, 188; the last two values equal gameOverSoundCodes.
    */
   static final short[] panelFrames={174,154,174,154,174,154,174,154,174,154,176,208,176,188};
   static final byte[] titleSoundCodes={77};
   static final short[] gameOverSoundCodes={176,188};
   static final short[] hudLayoutCodes={176,32,88,16,32,32,32,32,32,32,32,32};
   /**
    * Six entries, the same count as ballSplitFlags and ballSpeedCodes; the only true split flags
    * are at positions 0 and 1.
    */
   static final byte[] ballBounceCounts={0,1,2,2,2,2};
   static final boolean[] ballSplitFlags={true,true,false,false,false,false};
   static final byte[] shotSpriteInfo={4};
   static final short[] shotFrameSize={8,16};

   /**
    * Ninety-one entries, each between 3 and 9.
    */
   static final byte[] charWidths={5,7,8,7,7,7,7,3,7,7,7,7,7,9,7,7,6,6,6,6,6,6,6,6,6,6,7,7,7,7,7,8,7,6,6,6,6,6,6,6,6,3,6,6,5,7,6,6,6,6,6,6,5,6,6,7,6,6,6,7,7,7,7,7,4,6,6,6,6,6,6,6,6,3,5,6,3,7,6,6,6,6,6,6,6,6,6,7,6,6,6};
   static final boolean[] fixedPalettes={true};
   /**
    * Five values in non-increasing order, with the last two both 100000.
    */
   static final int[] highScoreValues={300000,250000,200000,100000,100000};
   static final byte[] playerSpriteInfo={68,6};
   static final byte[] hookAnimationCodes={11,11,11,11,11,11,11,11,11,11,11,11,11,12,12,12};
   /**
    * Twenty-six values, the same count as playerAnchors and collisionCodes.
    */
   static final short[] playerFrameSize={20,19,20,20,20,19,20,20,20,20,20,20,20,20,20,17,20,20,20,19,20,19,20,20,20,20};
   static final short[] ballSpeedCodes={30,28,30,27,30,30};
   static final short[] shieldFrameSize={14,16};
   static final short[] playerAnchors={10,10,10,11,10,11,10,11,10,11,10,11,10,11,10,9,10,11,10,10,10,11,10,11,10,11};
   static final short[] iconFrameSize={15,15};
   
   /**
    * Nine rows, with lengths 1, 4, 6, 6, 2, 1, 1, 1 and 1.
    */
   static final int[][] animFrames={{8},{0,1,2,3},{5,5,12,6,6,12},{12,5,5,12,6,6},{9,8},{10},{11},{4},{7}};
   /**
    * Eighteen values, two per row of animFrames. The first of each two equals that row's length
    * (1, 4, 6, 6, 2, 1, 1, 1, 1), so changing a row's length in animFrames leaves this table out
    * of step.
    */
   static final byte[] animInfo={1,1,4,0,6,0,6,0,2,1,1,1,1,0,1,0,1,0};
   static final byte[] iconSpriteInfo={13,13,13,13,13,13,13,13,14,14,15,15};
   /**
    * Ten pairs of 8 and 12, followed by two pairs of 6 and 6.
    */
   static final short[] digitFrames={8,12,8,12,8,12,8,12,8,12,8,12,8,12,8,12,8,12,8,12,6,6,6,6};
   /**
    * Forty-four values forming twenty-two pairs of equal numbers, as many pairs as
    * ballDiameterCodes has entries; ballVelocityCodes also holds forty-four values.
    */
   static final short[] ballFrameSize={24,24,16,16,10,10,6,6,24,24,24,24,24,24,16,16,16,16,16,16,10,10,10,10,10,10,6,6,6,6,6,6,24,24,24,24,16,16,16,16,8,8,8,8};
   /**
    * Twenty-two entries: four 6s, twelve 8s and six 16s.
    */
   static final byte[] ballDiameterCodes={6,6,6,6,8,8,8,8,8,8,8,8,8,8,8,8,16,16,16,16,16,16};

   static final short[] scoreTable={800,1500,2000,2400};
   /**
    * This table and the next two each hold four values, and in each the second and fourth values
    * are equal.
    */
   static final byte[] panelSpriteInfo={6,60,59,60};
   static final byte[] titleSpriteInfo={16,75,76,75};
   static final byte[] screenSpriteInfo={61,62,8,62};

   /**
    * Two rows of four values, next to the four-entry scoreTable; bonusScoreTable below has four
    * rows of four.
    */
   static final int[][] phaseScoreTable={{1800,2900,4200,7000},{1800,2800,3920,6300}};
   static final int[][] bonusScoreTable={{266000,294000,322000,357000},{266000,280000,294000,294000},{280000,308000,343000,378000},{280000,308000,252000,294000}};
   static final int[] timeBonusTable={39000,69000,56250};
   static final int[] extraLifeScores={3000,4500};
   static final short[] selectionSpriteCodes={174,154};

   /**
    * Ten pairs in five groups of two, where both pairs in a group share their second value, for
    * example 31, 7 and 32, 7.
    */
   static final byte[] shotPositionCodes={31,7,32,7,40,39,41,39,37,36,38,36,34,33,35,33,43,42,44,42};
   static final byte[] itemPositionCodes={9,63,10,63,30,65,64,65};
   static final byte[] helpIcons={0,1,2,5,6,8,9,10};
   static final short[] mapMarkers={140,48,140,87,85,32,63,20,40,67};
   static final short[] shieldAnchor={6,7};
   static final short[] optionSelectionCodes={6,7};
   /**
    * Thirty-six entries: twenty-two 9s, six 30s and eight 25s.
    */
   static final byte[] ballDurationCodes={9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,30,30,30,30,30,30,25,25,25,25,25,25,25,25};
   static final short[] ballWaitCodes={12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,9,12,6,12,12,12,12,12,12,12,12,12,12,12,12,12,12,16,16,16,16,16,16,12,12,12,12,12,12,16,16,12,12};
   static final byte[] extendedCharMap={17,18,19,20,20,20,21,21,22,23,24,24,24,24,24,53,54,55,56,57,58,67,68,69,70,71,72,73,74};
   static final byte[] fadeColors={0,0,3,6};
   static final short[] ballVelocityCodes={10,9,10,9,10,9,10,9,10,9,10,9,10,9,10,9,10,9,10,9,8,7,8,7,8,7,8,7,8,7,8,7,8,7,8,7,8,7,8,7,8,7,8,7};
   static final short[] dropPositionCodes={40,11,0,0,26,26,0,11,10,10,26,11,14,16,26,21};
   static final byte[] collisionCodes={26,26,26,26,26,26,26,26,26,26,27,28,46,46,26,26,26,26,26,26,26,26,26,26,26,26};
   static final short[] enemyFrameSizes={20,20,20,20,20,20,20,20,20,17,20,16,18,16,18,16,18,16,18,16,18,16,20,16,20,16,20,16,20,16,20,16,20,16,20,19,20,17,20,15,24,20,24,22,24,24,24,23,14,13,14,14,14,12,14,5,20,18,20,15,20,12,20,13,20,18,20,20,20,19,20,19,24,24,24,24,24,24,24,24,24,24};
   static final byte[] enemySpeedX={1,3,5};
   static final byte[] enemySpeedY={3,2,2};
   static final byte[] blockSpriteInfo={47,47,47,47,47,47,48,48,48,48,48,49,49,49,49,49,49,49,49,49,50,50,50,50,51,51,51,51,52,52,52,52,52,52,52,52,66,66,66,66,66};

   /**
    * playfield and tileSize are not declared here, so they resolve through the inherited
    * GameConstants. Each new name refers to that same array object, not a copy, so an element
    * written through either name is seen through both.
    */
   static final short[] playArea=playfield;
   static final short[] blockFrameSize=tileSize;

   /**
    * Five rows with lengths 4, 1, 2, 1 and 5, exactly the values of lifeIconOffsets on the next
    * line.
    */
   static final byte[][] creditTextIndices={{0,1,2,1},{3},{4,5},{4},{36,37,38,39,40}};
   static final byte[] lifeIconOffsets={4,1,2,1,5};
   /**
    * Six rows with lengths 6, 3, 3, 1, 1 and 4, exactly the values of mapBlockCodes, so a row
    * length changed here no longer matches that table.
    */
   static final byte[][] mapLayoutCodes={{6,7,8,9,10,11},{12,13,14},{15,16,17},{18},{19},{20,21,22,23}};
   static final byte[] mapBlockCodes={6,3,3,1,1,4};
   /**
    * Taken as eight pairs, the values cover each non-zero combination of -2, 0 and 2 exactly once,
    * stepping around in order: 2,2 then 0,2 then -2,2 and so on, ending at 2,0.
    */
   static final byte[] directionDeltas={2,2,0,2,-2,2,-2,0,-2,-2,0,-2,2,-2,2,0};
   /**
    * Four rows with lengths 1, 13, 2 and 4, exactly the values of menuStateCodes two lines below.
    */
   static final byte[][] pointerPathCodes={{31},{32,28,33,28,32,31,30,29,32,28,33,28,32},{34,35},{20,21,22,23}};

   static final byte[] menuStateCodes={1,13,2,4};
   /**
    * Twenty-six values, that is thirteen pairs, the same count as the entries of spawnCodes.
    */
   static final byte[] moveDeltas={4,-3,4,-4,0,-4,-3,-4,-4,-4,-4,-3,-4,0,-4,3,-4,4,-3,4,0,4,4,4,4,3};
   static final int[] spawnCodes={2,3,0,1,0,2,0,0,1,0,1,2,3};
   /**
    * Twenty entries, one for each of the twenty phases named in the objective help page;
    * levelBonus and the rows of levelBalls have the same count.
    */
   static final short[] levelTimes={100,100,100,100,100,100,120,110,120,90,60,110,100,110,80,120,120,100,100,120};
   /**
    * Forty values, twice the twenty entries of levelTimes.
    */
   static final byte[] playerStarts={14,20,14,20,14,20,14,20,14,20,14,20,14,19,14,8,14,20,14,20,9,20,9,20,14,7,9,20,14,20,14,9,14,20,14,20,14,19,14,20};
   /**
    * Sixty values, three times the twenty entries of levelTimes.
    */
   static final byte[] enemyChances={0,0,0,0,0,0,0,0,0,40,0,0,0,0,0,30,0,20,0,0,0,0,60,0,30,0,30,30,0,20,0,50,0,0,30,30,0,0,0,30,30,0,0,40,0,30,0,20,0,50,0,0,0,0,0,0,0,10,0,20};
   /**
    * Forty values, twice the twenty entries of levelTimes.
    */
   static final byte[] enemySpawnInfo={0,0,0,0,0,0,12,0,0,0,0,1,0,0,0,0,0,1,0,1,0,0,0,0,0,0,40,0,0,0,87,0,0,0,0,0,0,0,0,1};
   static final byte[] bonusDropTable={100,0,0,0,0,0,0,0,0,0,0,0,0,30,0,0,0,0,0,0,0,50,0,20,0,0,0,0,0,0,0,0,0,0,0,50,0,0,0,0,0,0,0,0,0,0,0,0,0,40,0,0,10,10,0,0,50,0,0,0,0,0,0,40,0,10,20,10,10,10,20,50,20,0,0,10,0,40,5,5,5,20,20,5,0,0,0,0,0,0,0,20,20,20,0,20,10,10,40,20,0,0,20,10,10,40,10,30,10,0,10,0,20,40,0,0,20,0,0,30,0,30,10,10,10,10,0,0,0,0,0,0,0,30,0,30,10,10,10,10};
   /**
    * There are twenty 0/1 entries, the same count as levelTimes.
    */
   static final byte[] levelBonus={1,1,1,1,1,1,1,1,0,0,1,0,0,1,1,1,0,1,0,1};
   /**
    * Eighteen rows, each starting with 1 or -1. The first eight rows hold three values and come in
    * pairs that differ only in that first sign, such as 1,0,3 and -1,0,3. The other ten hold four
    * values, with the last also 1 or -1. The third number of every group in levelBalls lies
    * between 0 and 17, the same range as the row indices here.
    */
   static final byte[][] ballTypes={{1,0,3},{-1,0,3},{1,0,2},{-1,0,2},{1,0,1},{-1,0,1},{1,0,0},{-1,0,0},{1,1,1,1},{1,1,1,-1},{-1,1,1,1},{-1,1,1,-1},{1,1,0,1},{1,1,0,-1},{-1,1,0,1},{-1,1,0,-1},{-1,1,2,-1},{1,1,2,1}};
   static final byte[] enemySpriteInfo={0,1,1,1,0,1,1,1,2,2,0,0,0,1,1,1,0,2,0,0,0,1,1,1,1,0,0,0,0,1,1,1,0,1,1,1,0,1,1,1,0,1,1,1,0,1,1,1,0,1,1,1,0,1,1,1,0,1,1,1,0,1,1,1,0,3,1,1,0,1,1,1,0,1,1,1,0,0,0,0,0,1,1,1};
   /**
    * One row per phase, twenty in all, matching the twenty entries of levelTimes and the
    * twenty phases named in the objective text. Every row is read in groups of three numbers, so a
    * row's length must stay a multiple of three; for example, the first row holds one group and
    * the third holds eight.
    */
   static final short[][] levelBalls={{87,60,5},{36,38,4,138,38,5},{4,4,0,11,31,0,18,59,0,25,87,0,171,4,1,164,31,1,157,59,1,150,87,1},{87,75,6},{66,102,1,60,102,1,54,102,1,48,102,1,42,102,1,36,102,1,30,102,1,109,102,0,115,102,0,121,102,0,127,102,0,133,102,0,139,102,0,145,102,0},{99,15,8,76,36,11},{3,10,1,3,17,1,15,10,1,15,17,1,27,10,1,27,17,1,147,10,0,147,17,0,159,10,0,159,17,0,171,10,0,171,17,0},{47,58,15,130,58,13},{48,57,5,122,57,4,51,3,0,93,3,0,135,3,0,75,10,0,117,10,0,93,17,0,75,24,0,117,24,0},{8,43,4,166,43,5,8,104,4,166,104,5,85,6,0},{72,29,7,103,29,6},{79,26,7,79,85,5,95,85,4},{30,56,2,66,56,2,108,56,2,144,56,2,160,19,16},{19,19,6,156,19,7,79,79,2,96,79,3},{19,26,6,154,26,7},{33,51,6,141,51,7,62,128,3,121,128,2},{15,55,4,74,55,4,90,55,5,158,55,5},{87,16,6,87,16,7,5,79,2,169,79,3},{4,7,0,14,7,0,24,7,0,34,7,0,171,7,1,161,7,1,151,7,1,141,7,1,53,14,1,63,14,1,73,14,1,101,14,0,111,14,0,121,14,0,73,27,0,101,27,1},{36,26,6,155,99,5,29,49,10,131,103,17}};


}
