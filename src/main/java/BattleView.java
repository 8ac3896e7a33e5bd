/*
 * Runs and draws one table of a four-seat tile game on a 240x320 screen. Seat 1 (activeSeat) is
 * steered by keys, while seats 0, 2 and 3 play through SearchState.findMeld and Board.findMove.
 * The public draw and update methods each serve one GameMenu state, share the Board statics for
 * turn, drawn tile, hands and the discard queue, and leave the state by calling
 * GameMenu.requestState. A discard goes from startPlay through drawDiscard and commitPlay into
 * offerDiscard, and every claim or win goes through beginMove, drawAnimation and finishMove. Each
 * scene has a front layout and a rotated layout chosen by flipped, and saveState and loadState
 * keep scores, character ids and round counters through GameCanvas.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
   /**
    * Image banks for the table. offsetA and offsetB are added to the bankBg and iconBank indexes
    * when the table is drawn.
    */
   public ResourceReader bankBg;
   public ResourceReader iconBank;
   public ResourceReader tileBank;
   public Image smallFaces;
   public Image wideFaces;
   public Image faces;
   public Image sideBodies;
   public Image frontBodies;
   public Image bodies;
   public Image stackBack;
   public Image scoreDigits;
   /**
    * Indexed by table position 0 to 3. seatId starts as the position, but deal overwrites it with
    * a character id for seats 0, 2 and 3.
    */
   public SearchState[] seats;
   /**
    * Set to seats[1] by the constructor. The key handlers and seat 1's hand drawing act on it.
    */
   public SearchState activeSeat;
   public GameMenu game;
   /**
    * Cursor into seat 1's hand. Values 0 to handSize - 1 pick Board.handCards entries, and
    * handSize itself means the drawn tile beside the hand.
    */
   private int pendingIndex;
   /**
    * When false, drawPreview and drawPreviewSide return before drawing anything.
    */
   private boolean drawEnabled = true;
   /**
    * Decremented once per drawFrame, and previews show while it is 0 or more. Setting 10 therefore
    * shows them for ten frames (9 down to 0 after each decrement), and startPlay's -1 hides them
    * at once.
    */
   public int flashTimer = 0;
   /**
    * Chooses the rotated layout. toggleView stores it as 0 or 1 at record offset 1.
    */
   public boolean flipped = false;
   /**
    * showMessage drops an unforced message when chatLevel is not above randomRange(-1, 0).
    */
   public int chatLevel = 0;
   /**
    * Added to bankBg image indexes in both table layouts. resetRound sets both back to 0.
    */
   private int offsetA;
   private int offsetB;
   /**
    * Looked up at character id + 1 in deal and passed to animator.load together with the digit
    * character for that id.
    */
   private static byte[] sheetIndexes = {0, 37, 52, 46, 49, 39, 32, 33, 41};
   public byte basePoints;
   /**
    * Seat with the highest score after endTurn. Ties keep the lower seat because the comparison is
    * strict.
    */
   public byte leader;
   /**
    * Bitmask from Board.readyDiscards for seat 1's hand plus the drawn tile, or -1 while it has
    * not been worked out for this draw.
    */
   private long readyDiscards = -1L;
   // tile layout tables, read by readLayout
   private byte[] hiddenImages;
   private byte[] hiddenX;
   private byte[] hiddenY;
   private byte[] hiddenWidths;
   private byte[] hiddenHeights;
   private byte[] openImages;
   private byte[] openX;
   private byte[] openY;
   private byte[] openWidths;
   private byte[] openHeights;
   /**
    * Hand side tables for the flipped view, 13 slots each. handSides picks a tileBank image per
    * slot and handSideY shifts it down.
    */
   private byte[] handSides;
   private byte[] handSideY;
   /**
    * Counts key presses while seat 1 is ready. -1 is idle, 0 to 2 draw a hint icon, 3 and up show
    * the drawn tile, and reaching 10 plays it. updateTurn holds a ready seat 1 while it is below
    * 5.
    */
   private int hoverIndex;
   /**
    * Frames since the current seat got its tile. It paces computer moves and the idle seat
    * reactions in updateTurn.
    */
   private int turnFrames = 0;
   /**
    * Tile chosen to play. drawDiscard previews it and commitPlay moves it into the discard queue.
    */
   public byte pendingCard;
   /**
    * The discard being offered. offerDiscard and applyMeld kinds 1 and 2, and a claimed kind 4,
    * take their suit and rank from it.
    */
   public byte selectedCard;
   /**
    * Pass counters of offerDiscard. commitPlay resets them for every discard, and a pass that
    * stops early resumes from them.
    */
   private int winQueue;
   private int meldQueue;
   private boolean chowPending = false;
   /**
    * Option bits for seat 1's menus, mostly from setOffers. Bit 1 means run options, bit 2 means
    * bits 0 and 1 of the rank field are held, bit 4 means bits 0 to 2, and bit 8 means
    * Board.findMove succeeded. Option i of drawMenu and its key in updateMenu use bit 1 << i.
    */
   public int flags;
   /**
    * One bit per run start rank, from Board.chowOptions. drawSelect lists ranks 1 to 7 of it.
    */
   public int mask;
   /**
    * Bits indexed by card code, one per tile that seat 1 can use for a four-alike meld. onKey
    * builds it and drawSelectMask browses it.
    */
   public long itemMask;
   /**
    * Describes the move on screen. beginMove writes these fields, drawAnimation draws them, and
    * finishMove acts on moveType.
    */
   public int fromCard;
   public int toCard;
   public int fromSeat;
   public int toSeat;
   public int moveType;
   /**
    * Tile shown in the option menus. drawMenu hides it when the value is 0 or below.
    */
   public int lastCard;
   /**
    * Shared chat lines. chat picks from them by topic, as an alternative to the seat's own lines.
    */
   public TextLines chatLines;
   private String message;
   private int messageSeat;
   /**
    * Number of draws the bubble has been shown. drawMessage and drawMessageBox hide the bubble
    * once this passes 10.
    */
   private int messageAge;
   private int messageWidth = 0;
   private int messageX = 0;
   private int messageY = 0;
   /**
    * Point of the bubble's tail, set per seat and per layout by showMessage.
    */
   private int anchorX = 0;
   private int anchorY = 0;
   private boolean messageVisible = false;
   /**
    * 126x72 offscreen image that drawMessageBox uses in the flipped view. showMessage creates it
    * on first use.
    */
   public Image messageImage;
   public Image scoreLayer = Image.createImage(126, 72);
   
   public final void toggleView(){
      this.bankBg.reset();
      this.flipped = !this.flipped;
      // Writes the new value at record offset 1 and saves at once, so the layout choice is stored
      // with the rest of the record.
      GameCanvas.writeByte((byte)(this.flipped?1:0), 1);
      GameCanvas.saveRecord();
   }
   
   public BattleView(GameMenu game) {
      this.game = game;
      this.seats = new SearchState[4];

      // Each SearchState gets this view and its position as seatId. deal later replaces seatId of
      // seats 0, 2 and 3 with character ids, and saveState writes those ids out.
      for(byte seat = 0; seat < 4; ++seat) {
         this.seats[seat] = new SearchState(this, seat);
         this.seats[seat].seatId = seat;
      }

      this.activeSeat = this.seats[1];
   }
   
   public final void updateSeats(){
      // Releases every seat's animator that is not null, seat 1 included.
      for(byte seat = 0; seat < 4; ++seat) {
         if(this.seats[seat].animator != null) {
            this.seats[seat].animator.release();
         }
      }

   }

   /**
    * Only seats 0, 2 and 3 get a character. Seat 1's animator is released by updateSeats and is
    * not reloaded here. The character ids index sheetIndexes at id + 1, so they must lie between
    * -1 and 7.
    */
   public final void deal(int seat0Char, int seat2Char, int seat3Char, int basePoints) {
      // Animators are released before loading. Seat 1's animator is not reloaded, so it stays
      // released.
      this.updateSeats();
      this.basePoints = (byte)basePoints;
      // Round counter and dealer restart at 0. loadState overwrites both right after deal returns.
      Board.roundBits = 0;
      Board.dealer = 0;

      try{
         // (char)(48 + id + 1) is the digit character for id + 1, so character id 2 loads with '3'
         // and sheetIndexes[3]. Each seatId is replaced by the character id just loaded.
         seats[0].animator.load((char)(48 + seat0Char + 1), sheetIndexes[seat0Char + 1]);
         seats[0].seatId = (byte)seat0Char;
         seats[2].animator.load((char)(48 + seat2Char + 1), sheetIndexes[seat2Char + 1]);
         seats[2].seatId = (byte)seat2Char;
         seats[3].animator.load((char)(48 + seat3Char + 1), sheetIndexes[seat3Char + 1]);
         seats[3].seatId = (byte)seat3Char;
      
         // Reached only when all three loads succeed. Every seat starts at phase 0 with 10000
         // points.
         for(int seat = 0; seat < 4; ++seat) {
            seats[seat].setPhase((byte)0);
            seats[seat].score = 10000;
         }
      }catch(Exception ex){
         // A failed load returns quietly and leaves phases and scores as they were.
         return;
      }
   }

   private void resetRound() {
      this.offsetA = 0;
      this.offsetB = 0;

      // Each seat's hand is four longs, one per suit index, and all are cleared here. moves is
      // replaced with a fresh 5-entry array, and pickedCard -1 means no tile is shown in front of
      // the seat.
      for(int seat = 0; seat < 4; ++seat) {
         this.seats[seat].hand[0] = 0L;
         this.seats[seat].hand[1] = 0L;
         this.seats[seat].hand[2] = 0L;
         this.seats[seat].hand[3] = 0L;
         this.seats[seat].moves = null;
         this.seats[seat].moves = new int[5];
         this.seats[seat].moveCount = 0;
         this.seats[seat].timer = 0;
         this.seats[seat].ready = false;
         this.seats[seat].pickedCard = -1;
         this.seats[seat].setPhase((byte)0);
      }

      // Modes 1 and 2 may pick item line item * 4 + 3. Mode 2 does so only when randomRange(0,
      // step) returns 0, and mode 3 never does. Any other mode does not call setupRound at all.
      switch(this.game.menuMode) {
      case 1:
         {
            // item * 4 + 3 takes the fourth line of one of the 4-line records in itemNames.
            int item = GameCanvas.randomRange(0, 79);
            Board.setupRound(this.seats, Board.dealer, this.game.itemNames.getLine(item * 4 + 3), 1);
         }
         break;
      case 2:
         if(GameCanvas.randomRange(0, this.game.step) == 0) {
            int item = GameCanvas.randomRange(0, 79);
            Board.setupRound(this.seats, Board.dealer, this.game.itemNames.getLine(item * 4 + 3), 1);
         } else {
            Board.setupRound(this.seats, Board.dealer, "", -1);
         }
         break;
      case 3:
         Board.setupRound(this.seats, Board.dealer, "", -1);
      }

      // A hand size of 0 lets the deal animation in drawDeal grow the hands four tiles at a time.
      Board.handSize = 0;
      // The dealer moves first. pendingIndex 0 and hoverIndex -1 clear seat 1's cursor and its
      // ready hint.
      Board.currentSeat = Board.dealer;
      this.pendingIndex = 0;
      this.hoverIndex = -1;
      this.messageVisible = false;
   }
   
   public final void loadState() {
      switch(this.game.menuMode) {
      case 1:
         // Mode 1 reads the character ids of seats 0, 2 and 3 from packed slot 369 and deals with
         // base 4. It then restores roundBits from byte 433 and scores from slot 116, which are
         // the offsets saveState writes.
         this.deal(GameCanvas.readPacked(369, 0), GameCanvas.readPacked(369, 2), 
            GameCanvas.readPacked(369, 3), 4);
         Board.roundBits = GameCanvas.readByte(433);
         // The dealer is (-roundBits) mod 4, the same value endTurn reaches by moving the dealer
         // back one seat per round. roundBits 1 gives 3, 2 gives 2, 3 gives 1 and 4 gives 0.
         Board.dealer = 3 & -Board.roundBits;

         for(int seat = 0; seat < 4; ++seat) {
            this.seats[seat].score = GameCanvas.readPacked(116, seat);
         }

         return;
      case 2:
         // step must be read before deal(), because it picks nibble step of the packed
         // constant as the basePoints argument.
         this.game.step = GameCanvas.readByte(849);
         this.game.opponentOrder = GameCanvas.readPacked(772, 0);
         this.deal(GameCanvas.readPacked(705, 0), GameCanvas.readPacked(705, 2), 
            GameCanvas.readPacked(705, 3), 34368 >> this.game.step * 4 & 15);
         // Mode 2 keeps its own offsets (705, 772, 833, 849 and 452), so its saved game does not
         // overlap mode 1's. Any other mode restores nothing.
         Board.roundBits = GameCanvas.readByte(833);
         Board.dealer = 3 & -Board.roundBits;

         for(int seat = 0; seat < 4; ++seat) {
            this.seats[seat].score = GameCanvas.readPacked(452, seat);
         }
      }

   }
   
   private void saveState(){
      switch(this.game.menuMode) {
      case 1:
         GameCanvas.writeByte((byte)Board.roundBits, 433);

         // Scores and seatId values go to the slots loadState reads back. Seat 1's seatId is still
         // its position, because deal never changes it. Modes other than 1 and 2 save nothing.
         for(int seat = 0; seat < 4; ++seat) {
            GameCanvas.writePacked(this.seats[seat].score, 116, seat);
            GameCanvas.writePacked(this.seats[seat].seatId, 369, seat);
         }

         GameCanvas.saveRecord();
         return;
      case 2:
         for(int seat = 0; seat < 4; ++seat) {
            GameCanvas.writePacked(this.seats[seat].score, 452, seat);
            GameCanvas.writePacked(this.seats[seat].seatId, 705, seat);
         }

         GameCanvas.writePacked(this.game.opponentOrder, 772, 0);
         GameCanvas.writeByte((byte)Board.roundBits, 833);
         GameCanvas.writeByte((byte)this.game.step, 849);
         GameCanvas.saveRecord();
      }
   }
   
   public final void endTurn() {
      this.leader = 0;
      // best starts at 0, so when no score is positive the leader stays seat 0.
      int best = 0;

      for(byte seat = 0; seat < 4; ++seat) {
         this.seats[seat].setPhase((byte)0);
         if(this.seats[seat].score > best) {
            best = this.seats[seat].score;
            this.leader = seat;
         }
      }

      // Any seat at or below 0 ends the match. Such seats get phase 5 and the rest get phase 4.
      boolean bankrupt = false;

      for(int seat = 0; seat < 4; ++seat) {
         if(this.seats[seat].score <= 0) {
            bankrupt = true;
            this.seats[seat].setPhase((byte)5);
         } else {
            this.seats[seat].setPhase((byte)4);
         }
      }

      if(bankrupt) {
         GameMenu.requestState(45);
      } else {
         // roundBits counts rounds 0 to 15, so finishing the round at 15 ends the match.
         if(Board.roundBits >= 15) {
            this.seats[this.leader].setPhase((byte)4);
            GameMenu.requestState(45);
         } else {
            // Adding 3 and masking with 3 steps the dealer back one seat, so 0 becomes 3 and 3
            // becomes 2. roundBits never wraps here because it is below 15. The new counters are
            // saved before state 33.
            Board.dealer += 3;
            Board.dealer &= 3;
            ++Board.roundBits;
            Board.roundBits &= 15;
            this.saveState();
            GameMenu.requestState(33);
         }

      }
   }

   public final void drawTable(Graphics graphics, boolean drawSeats, boolean drawStacks) {
      GameCanvas.fillScreen(1929899);
      // Anchor 20 is TOP|LEFT in the MIDP Graphics API. The lower half draws one image plain at x
      // 0 and the same image mirrored at x 120.
      graphics.drawImage(this.bankBg.getImage(this.offsetB), 0, 0, 20);
      graphics.drawImage(this.bankBg.getImage(2 + this.offsetA), 0, 160, 20);
      GameCanvas.drawSpriteMirrored(this.bankBg.getImage(2 + this.offsetA), 120, 160, 20);
      if(drawSeats) {
         // Seat 3 uses the second half of its animator's parts (frameIndex + partCount / 2). Seats
         // 0 and 2 use the first half, seat 2 mirrored. Seat 3 and its stack are drawn first, so
         // seats 0 and 2 overlap them.
         this.seats[3].animator.drawFrame(this.seats[3].frameIndex + (this.seats[3].animator.partCount >> 1), 120, 160);
         if(drawStacks) {
            this.drawStackLeft(graphics, this.seats[3]);
         }

         this.seats[0].animator.drawFrame(this.seats[0].frameIndex, 240, 209);
         this.seats[2].animator.drawFrameMirrorX(this.seats[2].frameIndex, 0, 209);
         if(drawStacks) {
            this.drawStackTop(graphics, this.seats[2]);
            this.drawStackFar(this.seats[0]);
         }
      }

   }
   
   /**
    * The flipped equivalent of drawTable.
    */
   public final void drawTableRotated(Graphics graphics, boolean drawSeats, boolean drawStacks) {
      GameCanvas.fillScreen(1929899);
      GameCanvas.drawSprite(this.bankBg.getImage(this.offsetB), 86, 40, 5);
      graphics.drawImage(this.bankBg.getImage(3 + this.offsetA), 0, 0, 20);
      GameCanvas.drawFullRotated(this.bankBg.getImage(3 + this.offsetA), 0, 320, 32);
      graphics.drawImage(this.iconBank.getImage(this.offsetB), 79, 0, 20);
      graphics.drawImage(this.iconBank.getImage(1 + this.offsetB), 79, 280, 20);
      if(drawSeats) {
         // As in drawTable, seat 3 uses the second half of its animator's parts, here mirrored
         // vertically and placed across the rotated table.
         this.seats[3].animator.drawFrameMirrorY(this.seats[3].frameIndex + (this.seats[3].animator.partCount >> 1), 132, 160);
         if(drawStacks) {
            this.drawStackBottom(graphics, this.seats[3]);
         }

         this.seats[0].animator.drawFrameMirrorY(this.seats[0].frameIndex, 92, 305);
         this.seats[2].animator.drawFrameRotated(this.seats[2].frameIndex, 92, 15);
         if(drawStacks) {
            this.drawStackRight(this.seats[2]);
            this.drawStackNear(this.seats[0]);
         }
      }

   }

   public final void drawDrawnTile(Graphics graphics) {
      // Board.drawTile draws with the face and body sheets set on Board here, so both are set
      // before any tile is drawn.
      Board.setFaces(this.smallFaces, 12, 14);
      Board.setBodies(this.frontBodies, 16, 25, 15, 2, 9);
      // The drawn slot is shown only on seat 1's turn, and only before a tile has been picked to
      // play.
      if(Board.currentSeat == 1) {
         if(this.activeSeat.pickedCard == -1) {
            if(this.activeSeat.ready) {
               // For a ready seat, hoverIndex 0 to 2 draws hint icon 61 + hoverIndex over the
               // slot, with x and y offsets taken from byte hoverIndex of two packed constants.
               // Values of 3 and up draw the drawn tile itself.
               if(this.hoverIndex >= 0) {
                  if(this.hoverIndex >= 3) {
                     Board.drawTile(Board.drawnCard, 224, 279, false);
                  } else {
                     graphics.drawImage(this.iconBank.getImage(60), 216, 270, 20);
                     graphics.drawImage(this.frontBodies, 224, 279, 20);
                     graphics.drawImage(this.iconBank.getImage(61 + this.hoverIndex), 224 + (byte)(391931 >>> (this.hoverIndex << 3) & 255), 279 + (byte)(16055816 >>> (this.hoverIndex << 3) & 255), 20);
                  }
               }
            } else if(Board.drawnCard > 0) {
               // Only a positive drawnCard is shown. After a claim drawnCard is -1 and the slot
               // stays empty.
               Board.drawTile(Board.drawnCard, 224, 279, false);
               // The cursor icon and the enlarged preview appear only when the cursor sits on the
               // drawn slot.
               if(this.pendingIndex == Board.handSize) {
                  graphics.drawImage(this.iconBank.getImage(48), 227, 274, 20);
                  if(this.flashTimer >= 0) {
                     this.drawPreview(graphics, 216, 231, Board.drawnCard);
                  }
               }
            }
         }

         // The bouncing hint shows while readyDiscards is positive. bounce steps through 0 to 7 on
         // every call, so drawing itself advances the animation.
         if(!this.activeSeat.ready && this.readyDiscards > 0L) {
            this.game.bounce++;
            this.game.bounce &= 7;
            // Nibble bounce of each constant minus 2 gives an offset from -2 to 13.
            graphics.drawImage(this.iconBank.getImage(114), 120 + (19088161 >> (this.game.bounce << 2) & 15) - 2, 243 + (553722691 >> (this.game.bounce << 2) & 15) - 2, 3);
         }

      }
   }

   public final void drawDrawnTileSide(Graphics graphics) {
      Board.setFaces(this.smallFaces, 12, 14);
      // Follows drawDrawnTile's flow in rotated coordinates. The drawn tile sits at the end of the
      // hand column instead of at the end of the row.
      Board.setBodies(this.frontBodies, 16, 25, 15, 2, 2);
      if(Board.currentSeat == 1) {
         if(this.activeSeat.pickedCard == -1) {
            if(this.activeSeat.ready) {
               if(this.hoverIndex >= 0) {
                  if(this.hoverIndex >= 3) {
                     graphics.drawImage(this.tileBank.getImage(13), 16, 320, 36);
                     Board.blitCard(this.smallFaces, 12, 14, Board.drawnCard, 306, 208);
                  } else {
                     GameCanvas.drawSprite(this.iconBank.getImage(60), 21, 296, 5);
                     graphics.drawImage(this.tileBank.getImage(13), 16, 320, 36);
                     GameCanvas.drawSprite(this.iconBank.getImage(61 + this.hoverIndex), 41 - (2103055 >>> (this.hoverIndex << 3) & 255) - (byte)(16055816 >>> (this.hoverIndex << 3) & 255), 304 + (byte)(391931 >>> (this.hoverIndex << 3) & 255), 5);
                  }
               }
            } else if(Board.drawnCard > 0) {
               graphics.drawImage(this.tileBank.getImage(13), 16, 320, 36);
               Board.blitCard(this.smallFaces, 12, 14, Board.drawnCard, 306, 208);
               if(this.pendingIndex == Board.handSize) {
                  GameCanvas.drawSprite(this.iconBank.getImage(48), 38, 307, 5);
                  if(this.flashTimer >= 0) {
                     this.drawPreviewSide(296, 151, Board.drawnCard);
                  }
               }
            }
         }

         if(!this.activeSeat.ready && this.readyDiscards > 0L) {
            this.game.bounce++;
            this.game.bounce &= 7;
            GameCanvas.drawSprite(this.iconBank.getImage(114), 62 + (553722691 >> (this.game.bounce << 2) & 15) - 2, 129 + (19088161 >> (this.game.bounce << 2) & 15) - 2, 5);
         }

      }
   }

   private void drawHandSide(Graphics graphics){
      Board.setFaces(this.wideFaces, 19, 14);
      Board.setBodies(this.tileBank.getImage(0), 26, 25, 16, 3, 10);
      int meldHeight = 0;

      // Seat 1's melds are drawn rotated, starting from move 1. Each meld pushes the hand start
      // down 57 px, so with two melds the hand starts at y 47 + 114 = 161.
      for(int move = 1; move <= this.activeSeat.moveCount; ++move) {
         Board.drawMeldRotated(this.activeSeat.moves[move], (move - 1) * 61, 199, true, false);
         meldHeight += 57;
      }

      Board.setFaces(this.smallFaces, 12, 14);
      Board.setBodies(this.frontBodies, 16, 25, 15, 2, 2);
      int cursorY = -1;
      int y = 47 + meldHeight;
      // There is no cursor unless it is seat 1's turn in state 32 and the seat is not ready.
      // When pendingIndex equals handSize the cursor is on the drawn card and is not drawn here.
      int highlight = GameMenu.state == 32 && Board.currentSeat == 1?(this.activeSeat.ready?-1:this.pendingIndex):-1;
      int card = 0;

      // The start slot centres the hand in the 13-entry hand side tables. 13 tiles start at slot 0
      // and 10 tiles at slot 1. handSize must stay at 13 or below to remain inside the tables.
      for(int slot = 13 - Board.handSize >> 1; card < Board.handSize; ++slot) {
         // Each slot draws its side piece from handSides, then the tile body, then the small face.
         // Tiles are spaced 15 px apart.
         graphics.drawImage(this.tileBank.getImage(1 + this.handSides[slot]), 35, y + this.handSideY[slot], 20);
         graphics.drawImage(this.tileBank.getImage(12), 16, y, 20);
         Board.blitCard(this.smallFaces, 12, 14, Board.handCards[card], y + 2, 208);
         if(highlight == card) {
            cursorY = y;
         }

         y += 15;
         ++card;
      }

      // The cursor is drawn after the loop so it sits above every tile.
      if(cursorY >= 0) {
         GameCanvas.drawSprite(this.iconBank.getImage(48), 38, cursorY + 3, 5);
         if(this.flashTimer >= 0) {
            this.drawPreviewSide(cursorY - 8, 151, Board.handCards[this.pendingIndex]);
         }
      }

   }

   /**
    * Front-view equivalent of drawHandSide. The hand row starts after the melds.
    */
   private void drawHand(Graphics graphics){
      Board.setFaces(this.smallFaces, 12, 14);
      Board.setBodies(this.sideBodies, 15, 23, 15, 1, 2);
      int meldWidth = 0;

      // Melds sit 47 px apart on row 281 and push the start of the hand row right by the same
      // amount.
      for(int move = 1; move <= this.activeSeat.moveCount; ++move) {
         Board.drawMeld(graphics, this.activeSeat.moves[move], (move - 1) * 47, 281, true, false);
         meldWidth += 47;
      }

      Board.setFaces(this.smallFaces, 12, 14);
      Board.setBodies(this.frontBodies, 16, 25, 15, 2, 9);
      int cursorX;
      // drawCardRow draws the hand, and a non-negative result is used as the x of the cursor tile.
      // The highlight index follows the same rule as in drawHandSide.
      if((cursorX = Board.drawCardRow(Board.handCards, Board.handSize, GameMenu.state == 32 && Board.currentSeat == 1?(this.activeSeat.ready?-1:this.pendingIndex):-1, meldWidth, 279)) >= 0) {
         graphics.drawImage(this.iconBank.getImage(48), cursorX + 3, 274, 20);
         if(this.flashTimer >= 0) {
            this.drawPreview(graphics, cursorX - 8, 231, Board.handCards[this.pendingIndex]);
         }
      }

   }

   private void drawStackLeft(Graphics graphics, SearchState state) {
      // Seat 3's concealed backs are drawn 8 px apart inside a 126x13 clip, so only a strip of
      // each shows. Its melds continue along the same x run.
      graphics.setClip(68, 161, 126, 13);
      int x = 68;

      // 13 - 3 * moveCount concealed tiles are drawn, for example 7 with two melds.
      for(int tile = 0; tile < 13 - state.moveCount * 3; ++tile) {
         graphics.drawImage(this.stackBack, x, 161, 20);
         x += 8;
      }

      for(int move = 1; move <= state.moveCount; ++move) {
         // moves & 3840 keeps the meld kind applyMeld wrote: 256 for a run, 512 for three alike,
         // 768 for four alike claimed or extended, and 2816 for four alike from the hand. Each
         // kind takes three positions, and the fourth tile of the last two kinds is stacked over
         // the middle one.
         switch(state.moves[move] & 3840) {
         case 256:
         case 512:
            for(int tile = 0; tile < 3; ++tile) {
               graphics.drawImage(this.stackBack, x, 148, 20);
               x += 8;
            }
            break;
         case 768:
            for(int tile = 0; tile < 3; ++tile) {
               graphics.drawImage(this.stackBack, x, 148, 20);
               x += 8;
            }

            // The clip is widened 3 px upward only for the raised fourth tile and is put back
            // before the next meld.
            graphics.setClip(68, 158, 126, 13);
            graphics.drawImage(this.stackBack, x - 16, 145, 20);
            graphics.setClip(68, 161, 126, 13);
            break;
         case 2816:
            for(int tile = 0; tile < 3; ++tile) {
               graphics.drawImage(this.stackBack, x, 135, 20);
               x += 8;
            }

            graphics.setClip(68, 158, 126, 13);
            graphics.drawImage(this.stackBack, x - 16, 132, 20);
            graphics.setClip(68, 161, 126, 13);
         }
      }

      // Resets the clip to the whole screen so later drawing is not cut off.
      graphics.setClip(0, 0, 240, 320);
   }

   private void drawStackBottom(Graphics graphics, SearchState state) {
      // Rotated counterpart of drawStackLeft for seat 3. It steps down y instead of across x and
      // uses the same meld kinds and clip trick.
      graphics.setClip(118, 108, 13, 126);
      int y = 108;

      for(int tile = 0; tile < 13 - state.moveCount * 3; ++tile) {
         GameCanvas.drawSprite(this.stackBack, 92, y, 5);
         y += 8;
      }

      for(int move = 1; move <= state.moveCount; ++move) {
         switch(state.moves[move] & 3840) {
         case 256:
         case 512:
            for(int tile = 0; tile < 3; ++tile) {
               GameCanvas.drawSprite(this.stackBack, 105, y, 5);
               y += 8;
            }
            break;
         case 768:
            for(int tile = 0; tile < 3; ++tile) {
               GameCanvas.drawSprite(this.stackBack, 105, y, 5);
               y += 8;
            }

            graphics.setClip(121, 108, 13, 126);
            GameCanvas.drawSprite(this.stackBack, 108, y - 16, 5);
            graphics.setClip(118, 108, 13, 126);
            break;
         case 2816:
            for(int tile = 0; tile < 3; ++tile) {
               GameCanvas.drawSprite(this.stackBack, 118, y, 5);
               y += 8;
            }

            graphics.setClip(121, 108, 13, 126);
            GameCanvas.drawSprite(this.stackBack, 121, y - 16, 5);
            graphics.setClip(118, 108, 13, 126);
         }
      }

      graphics.setClip(0, 0, 240, 320);
   }

   public final void drawSeats(Graphics graphics, boolean showScores) {
      for(int seat = 0; seat < 4; ++seat) {
         // Seat 0 gets x 211, seat 2 gets x 29, and seats 1 and 3 get x 120. Seat 1's bar is at
         // the bottom (y 304) and the others are at the top.
         int x = 120 + 91 * (1 - (2 & seat)) * (1 - (seat & 1));
         int y = seat == 1?304:0;
         graphics.drawImage(this.iconBank.getImage(104), x, y, 17);
         // Shows cell (seat - dealer) & 3 of the 7-px-wide strip in icon 51, so the dealer always
         // shows cell 0 and the next seat by index shows cell 1.
         GameCanvas.drawClipped(this.iconBank.getImage(51), x - 26, y + 3, 7 * (seat - Board.dealer & 3), 0, 7, 10);
         if(showScores) {
            if(this.seats[seat].score >= 0) {
               GameMenu.drawNumberRight(graphics, this.scoreDigits, x, y + 3, this.seats[seat].score, 0, false, 17, 7, 10);
            } else {
               // A negative score is drawn as its magnitude, 3 px further right, and icon 110 is
               // placed 7 px left of the x that drawNumberRight returns.
               int endX = GameMenu.drawNumberRight(graphics, this.scoreDigits, x + 3, y + 3, -this.seats[seat].score, 0, false, 17, 7, 10);
               graphics.drawImage(this.iconBank.getImage(110), endX - 7, y + 3 + 1, 20);
            }

            // Drawing changes state. A ready seat shows the icon only once timer has counted
            // down to 0, one step per call. timer -1 means the icon shows at once.
            if(this.seats[seat].ready || this.seats[seat].timer < 0) {
               if(this.seats[seat].timer > 0) {
                  --this.seats[seat].timer;
               } else {
                  graphics.drawImage(this.iconBank.getImage(113), x + 21, y + 2, 20);
               }
            }
         }
      }

      // onKey requests state 40 with key 51 and state 41 with key 49. In those states a label icon
      // replaces the round counter.
      switch(GameMenu.state) {
      case 40:
         graphics.drawImage(this.iconBank.getImage(21), 190, 307, 20);
         break;
      case 41:
         graphics.drawImage(this.iconBank.getImage(20), 190, 307, 20);
         break;
      default:
         // The round counter is two 25x13 cells. The left column's row is roundBits >> 2 and the
         // right column's row is roundBits & 3, so roundBits 6 shows rows 1 and 2.
         GameCanvas.drawClipped(this.iconBank.getImage(95), 190, 307, 0, 13 * (Board.roundBits >> 2), 25, 13);
         GameCanvas.drawClipped(this.iconBank.getImage(95), 215, 307, 25, 13 * (Board.roundBits & 3), 25, 13);
      }

   }

   public final void drawSeatsSide(Graphics graphics, boolean showScores) {
      for(int seat = 0; seat < 4; ++seat) {
         // Rotated positions along the long edge are 291 for seat 0, 29 for seat 2, and 160 for
         // seats 1 and 3. Seat 1 sits on the opposite side, at offset 224.
         int along = 160 + 131 * (1 - (2 & seat)) * (1 - (seat & 1));
         int side = seat == 1?224:0;
         GameCanvas.drawSprite(this.iconBank.getImage(104), 240 - side - 16, along - 29, 5);
         // Clipping to one 10x7 cell and shifting the strip up 7 px per step shows cell (seat -
         // dealer) & 3, as drawSeats does.
         graphics.setClip(227 - side, along - 26, 10, 7);
         GameCanvas.drawSprite(this.iconBank.getImage(51), 227 - side, along - 26 - 7 * (seat - Board.dealer & 3), 5);
         graphics.setClip(0, 0, 240, 320);
         if(showScores) {
            if(this.seats[seat].score >= 0) {
               GameMenu.drawNumberLeft(graphics, this.scoreDigits, along, side + 3, this.seats[seat].score, 0, false, 17, 7, 10);
            } else {
               int end = GameMenu.drawNumberLeft(graphics, this.scoreDigits, along + 3, side + 3, -this.seats[seat].score, 0, false, 17, 7, 10);
               GameCanvas.drawSprite(this.iconBank.getImage(110), 229 - side, end - 7, 5);
            }

            if(this.seats[seat].ready || this.seats[seat].timer < 0) {
               if(this.seats[seat].timer > 0) {
                  --this.seats[seat].timer;
               } else {
                  GameCanvas.drawSprite(this.iconBank.getImage(113), 225 - side, along + 21, 5);
               }
            }
         }
      }

      switch(GameMenu.state) {
      case 40:
         GameCanvas.drawSprite(this.iconBank.getImage(21), 0, 254, 5);
         break;
      case 41:
         GameCanvas.drawSprite(this.iconBank.getImage(20), 0, 254, 5);
         break;
      default:
         // Each counter cell is shown through its own 13x25 clip window, with the sprite shifted
         // 13 px per row.
         graphics.setClip(0, 254, 13, 25);
         GameCanvas.drawSprite(this.iconBank.getImage(95), -39 + 13 * (Board.roundBits >> 2), 254, 5);
         graphics.setClip(0, 279, 13, 25);
         GameCanvas.drawSprite(this.iconBank.getImage(95), -39 + 13 * (Board.roundBits & 3), 254, 5);
         graphics.setClip(0, 0, 240, 320);
      }

   }

   public final void drawFrame(Graphics graphics) {
      // flashTimer goes down once per drawn frame, whichever view is active.
      --this.flashTimer;
      if(this.flipped) {
         this.drawSideView(graphics);
         // The bubble is drawn before the seat bars, so the bars cover it. Drawing the seat bars
         // also counts down the ready-icon timers.
         if(this.messageVisible) {
            this.drawMessageBox();
         }

         this.drawSeatsSide(graphics, true);
      } else {
         this.drawFrontView(graphics);
         if(this.messageVisible) {
            this.drawMessage(graphics);
         }

         this.drawSeats(graphics, true);
      }

   }

   private void drawSideView(Graphics g) {
      this.drawTableRotated(g, true, true);
      Board.setFaces(this.faces, 15, 20);
      Board.setBodies(this.bodies, 20, 31, 20, 2, 9);

      for(int i = 0; i < 4; ++i) {
         // A seat's tile or turn marker is skipped while another layer draws it: the receiving
         // seat during state 39, which beginMove requests, and the current seat during states 32,
         // 46 and 69.
         if((GameMenu.state != 39 || i != this.toSeat) && (GameMenu.state != 32 && GameMenu.state != 46 && GameMenu.state != 69 || i != Board.currentSeat)) {
            if(this.seats[i].pickedCard == -1) {
               // The current seat with no tile out gets a yellow disc over a black copy shifted 1
               // px. Its centre and radius come from byte i of packed constants.
               if(i == Board.currentSeat) {
                  int y = (byte)(11534415 >>> (i << 3) & 255) + 160;
                  int x = 240 - ((135609365 >>> (i << 3) & 255) + 108 + 15);
                  int r = 67504134 >>> (i << 3) & 255;
                  g.setColor(0);
                  g.fillArc(x - r - 1, y - r + 1, (r << 1) - 4, r << 1, 0, 360);
                  g.setColor(16776960);
                  g.fillArc(x - r, y - r + 1, (r << 1) - 4, r << 1, 0, 360);
               }
            } else {
               // Otherwise the seat's picked tile is drawn rotated at that seat's offset.
               Board.drawTileRotated(this.seats[i].pickedCard, (byte)(11534415 >>> (i << 3) & 255) + 160 - 10, (135609365 >>> (i << 3) & 255) + 108, false);
            }
         }
      }

      this.drawHandSide(g);
   }

   private void drawFrontView(Graphics g) {
      this.drawTable(g, true, true);
      Board.setFaces(this.faces, 15, 20);
      Board.setBodies(this.bodies, 20, 31, 20, 2, 2);

      // Seats are visited from 3 down to 0, so lower seat numbers are painted last and overlap
      // higher ones.
      for(int i = 3; i >= 0; --i) {
         if((GameMenu.state != 39 || i != this.toSeat) && (GameMenu.state != 32 && GameMenu.state != 46 && GameMenu.state != 69 || i != Board.currentSeat)) {
            if(this.seats[i].pickedCard == -1) {
               if(i == Board.currentSeat) {
                  int x = 120 + (byte)(13500465 >>> (i << 3) & 255);
                  int y = 160 + (byte)(136859688 >>> (i << 3) & 255) + 15;
                  int r = 67504134 >>> (i << 3) & 255;
                  g.setColor(0);
                  g.fillArc(x - r, y - r + 2, r << 1, (r << 1) - 4, 0, 360);
                  g.setColor(16776960);
                  g.fillArc(x - r, y - r + 1, r << 1, (r << 1) - 4, 0, 360);
               }
            } else {
               Board.drawTile(this.seats[i].pickedCard, 110 + (byte)(13500465 >>> (i << 3) & 255), 160 + (byte)(136859688 >>> (i << 3) & 255), false);
            }
         }
      }
      this.drawHand(g);
   }

   private void drawPreview(Graphics g, int x, int y, int card) {
      if(!this.drawEnabled) {
         return;
      } else {
         // x is clamped so the 32-px box stays within the 240-px width. Negative values become 0,
         // and anything from 208 up becomes 207.
         if(x < 0) {
            x = 0;
         }

         if(x + 32 >= 240) {
            x = 207;
         }

         g.drawImage(this.iconBank.getImage(93), x, y, 20);
         // The face cell is column rank - 1 and row suit, in 15x20 cells. Card 35 (rank 3, suit 2)
         // reads from x 30, y 40.
         GameCanvas.drawClipped(this.faces, x + 8, y + 14, (card & 15) * 15 - 15, (card >> 4) * 20, 15, 20);
      }
   }

   private void drawPreviewSide(int x, int y, int card) {
      if(!this.drawEnabled) {
         return;
      } else {
         if(x < 0) {
            x = 0;
         }

         // Uses the same clamp against the 320-px long edge. The box is then drawn at 240 - y - 43
         // across and x along.
         if(x + 32 >= 320) {
            x = 287;
         }

         GameCanvas.drawSprite(this.iconBank.getImage(93), 240 - y - 43, x, 5);
         Board.blitCard(this.faces, 15, 20, card, x + 8, y + 14);
      }
   }

   public final void onKey() {
      // These keys work on every turn: -6 goes to state 13, 42 toggles the view, and 49 and 51
      // request states 41 and 40.
      switch(GameCanvas.keyCode) {
      case -6:
         GameMenu.requestState(13);
         break;
      case 42:
         this.toggleView();
         break;
      case 49:
         GameMenu.requestState(41);
         break;
      case 51:
         GameMenu.requestState(40);
      }

      // Everything below handles seat 1's own turn only.
      if(Board.currentSeat != 1) {
         return;
      }

      int key = GameCanvas.keyCode;
      if(this.flipped) {
         key = GameMenu.mapKeyCode(key);
      }

      switch(key) {
      case -7:
         if(this.activeSeat.ready) {
            return;
         }

         // Key -7 plays the drawn tile straight away and leaves the hand unchanged. Without a
         // positive drawnCard the key does nothing.
         if(Board.drawnCard > 0) {
            this.activeSeat.pickedCard = Board.drawnCard;
            // timer -1, set by key 48, arms a check. If the hand can open the seat becomes
            // ready, with a 10-frame icon delay. Otherwise the check is cleared.
            if(this.activeSeat.timer < 0) {
               if(Board.isReady(this.activeSeat.hand, this.activeSeat.moveCount == 0)) {
                  this.activeSeat.ready = true;
                  this.activeSeat.timer = 10;
               } else {
                  this.activeSeat.timer = 0;
               }
            }

            this.readyDiscards = -1L;
            this.startPlay(this.activeSeat.pickedCard);
            return;
         }
         break;
      case -5:
      case 53:
         if(this.activeSeat.ready) {
            return;
         }

         // With drawnCard 0 the key is ignored. A negative value, left by a claim, still lets a
         // hand tile be played.
         if(Board.drawnCard == 0) {
            return;
         }

         // Playing a hand tile removes it from its suit long (card >> 4), adds the drawn tile, if
         // any, to Board.suitIndex's long, and re-sorts, so the hand keeps its size.
         if(this.pendingIndex != Board.handSize) {
            this.activeSeat.pickedCard = Board.handCards[this.pendingIndex];
            this.activeSeat.hand[this.activeSeat.pickedCard >> 4] = Board.removeCard(this.activeSeat.hand[this.activeSeat.pickedCard >> 4], this.activeSeat.pickedCard);
            if(Board.drawnCard > 0) {
               this.activeSeat.hand[Board.suitIndex] = Board.addCard(this.activeSeat.hand[Board.suitIndex], Board.drawnCard);
            }

            Board.sortHand(this.activeSeat.hand);
         } else {
            this.activeSeat.pickedCard = Board.drawnCard;
         }

         if(this.activeSeat.timer < 0) {
            if(Board.isReady(this.activeSeat.hand, this.activeSeat.moveCount == 0)) {
               this.activeSeat.ready = true;
               this.activeSeat.timer = 10;
            } else {
               this.activeSeat.timer = 0;
            }
         }

         this.readyDiscards = -1L;
         this.startPlay(this.activeSeat.pickedCard);
         return;
      case -4:
      case 54:
         // With a drawn tile the cycle has handSize + 1 positions, and the last one is the drawn
         // slot. flashTimer 10 brings the preview back.
         this.pendingIndex = GameCanvas.incCycle(this.pendingIndex, Board.handSize + (Board.drawnCard > 0?1:0), true);
         this.flashTimer = 10;
         return;
      case -3:
      case 52:
         this.pendingIndex = GameCanvas.decCycle(this.pendingIndex, Board.handSize + (Board.drawnCard > 0?1:0), true);
         this.flashTimer = 10;
         return;
      case 48:
         if(!this.activeSeat.ready) {
            this.activeSeat.timer = -1;
            return;
         }
         break;
      case 56:
         {
            // The drawn tile is added only while matchingMelds and kongCandidates run and is
            // removed afterwards, so the hand ends up unchanged.
            if(Board.drawnCard > 0) {
               this.activeSeat.hand[Board.suitIndex] = Board.addCard(this.activeSeat.hand[Board.suitIndex], Board.drawnCard);
            }

            int meldBits = Board.matchingMelds(this.activeSeat, Board.drawnCard);
            this.itemMask = Board.kongCandidates(this.activeSeat);
            if(Board.drawnCard > 0) {
               this.activeSeat.hand[Board.suitIndex] = Board.removeCard(this.activeSeat.hand[Board.suitIndex], Board.drawnCard);
            }

            int move = 0;

            // Bit i of meldBits refers to moves[i]. Java uses only the low six bits of a long
            // shift count, so 1L << (512 | card) sets bit card & 63, which keeps itemMask indexed
            // by card code as drawSelectMask reads it.
            while(meldBits > 0) {
               if((meldBits & 1) == 1) {
                  this.itemMask |= 1L << this.activeSeat.moves[move];
               }

               meldBits >>= 1;
               ++move;
            }

            // flags 4 and lastCard -1 prepare the menus. More than one candidate goes to state 37,
            // and exactly one is applied at once.
            if(this.itemMask > 0L) {
               this.flags = 4;
               this.lastCard = -1;
               if(Board.countSet(this.itemMask) > 1) {
                  GameMenu.requestState(37);
                  return;
               }

               this.applyMeld(this.activeSeat, Board.singleCard(this.itemMask), 4);
               return;
            }
         }
         break;
      default:
         if(!this.activeSeat.ready) {
            if(Board.drawnCard == 0) {
               return;
            }

            // readyDiscards is computed once per draw and reset to -1 when a tile is played. A
            // positive value enables the hint drawn in drawDrawnTile and drawDrawnTileSide.
            if(this.readyDiscards < 0L) {
               if(Board.drawnCard > 0) {
                  this.activeSeat.hand[Board.suitIndex] = Board.addCard(this.activeSeat.hand[Board.suitIndex], Board.drawnCard);
               }

               this.readyDiscards = Board.readyDiscards(this.activeSeat.hand, this.activeSeat.moveCount == 0);
               if(Board.drawnCard > 0) {
                  this.activeSeat.hand[Board.suitIndex] = Board.removeCard(this.activeSeat.hand[Board.suitIndex], Board.drawnCard);
               }
            }
         } else {
            // For a ready seat, every other key steps hoverIndex. At 10 the drawn card is played
            // automatically.
            ++this.hoverIndex;
            if(this.hoverIndex >= 10) {
               this.hoverIndex = -1;
               if(Board.drawnCard > 0) {
                  this.activeSeat.pickedCard = Board.drawnCard;
                  this.startPlay(Board.drawnCard);
                  return;
               }
            }
         }
      }

   }

   public final void animateSeats(boolean restart) {
      // Only seats 0, 3 and 2 are stepped, and restart is passed on to each SearchState.step.
      this.seats[0].step(restart);
      this.seats[3].step(restart);
      this.seats[2].step(restart);
   }

   public final void updateTurn() {
      if(Board.drawnCard == 0) {
         this.pendingIndex = 0;
         this.seats[Board.currentSeat].pickedCard = -1;
         // A ready seat 1 waits here until hoverIndex reaches 5. pendingIndex and pickedCard are
         // already reset.
         if(Board.currentSeat == 1 && this.activeSeat.ready && this.hoverIndex < 5) {
            return;
         }

         // At the start of a turn the cursor moves to the drawn slot, and Board.findMove checks
         // the current hand against drawnCard.
         Board.clearSelection((byte)-1);
         this.pendingIndex = Board.handSize;
         this.turnFrames = 0;

         Board.findMove(this.seats[Board.currentSeat].hand, Board.drawnCard, 31);
         if(Board.found != 0) {
            // A computer seat wins at once: startMove gets flag 2, and beginMove with fromSeat
            // equal to toSeat yields moveType 4. Seat 1 instead gets the option menu in state 34
            // with only flag 8.
            if(Board.currentSeat != 1) {
               Board.winner = Board.currentSeat;
               Board.startMove(this.seats[Board.winner], Board.drawnCard, 2 | Board.moveFlags);
               this.beginMove(Board.drawnCard, 0, Board.currentSeat, Board.currentSeat);
            } else {
               this.flags = 8;
               this.lastCard = Board.drawnCard;
               GameMenu.requestState(34);
            }
         }

         if(Board.currentSeat != 1) {
            if(Board.found != 0) {
               return;
            }
         } else if(Board.found != 0) {
            return;
         }
      } else {
         // turnFrames counts frames while the current seat holds its tile.
         ++this.turnFrames;
         if(Board.currentSeat == 1) {
            int seat;
            // Every 16 frames a random value from 0 to 7 picks a seat to get phase 2. Values 1 and
            // 4 to 7 skip the reaction.
            if((this.turnFrames & 15) == 0 && (seat = GameCanvas.randomNonNegative() & 7) != 1 && seat < 4) {
               this.seats[seat].setPhase((byte)2);
            }

            int speaker;
            // Every 32 frames the same test picks a seat to get phase 3 and a chat line on topic
            // 3. The method returns whether or not the line is shown.
            if((this.turnFrames & 31) == 0 && (speaker = GameCanvas.randomNonNegative() & 7) != 1 && speaker < 4) {
               this.seats[speaker].setPhase((byte)3);
               this.chat((byte)3, speaker);
               return;
            }
         } else if(this.turnFrames > 3) {
            this.seats[Board.currentSeat].pickedCard = SearchState.findMeld(this.seats[Board.currentSeat], Board.drawnCard, 2);
            if(this.seats[Board.currentSeat].pickedCard == -1) {
               this.beginMove(Board.drawnCard, SearchState.lastMove, Board.currentSeat, Board.currentSeat);
               return;
            }

            this.startPlay(this.seats[Board.currentSeat].pickedCard);
         }

      }
   }

   private void setOffers(byte card, int relation) {
      // Called by commitPlay for another seat's discard. flags is rebuilt from scratch each time.
      this.flags = 0;
      Board.findMove(this.activeSeat.hand, card, 31);
      if(Board.found != 0) {
         this.flags = this.flags | 8;
      }

      // For a ready seat only the claim flag 8 is evaluated. The meld flags 1, 2 and 4 stay
      // clear.
      if(this.activeSeat.ready) {
         return;
      }

      int suit = card >> 4;
      int rank = card & 15;
      // relation is ((1 - discarder) & 3) << 4, and only 48 offers runs. That value comes from
      // seat 2's discard, since (1 - 2) & 3 = 3. Runs are limited to suits 0 to 2.
      switch(relation) {
      case 48:
         if(suit < 3) {
            this.mask = Board.chowOptions(this.activeSeat.hand[suit], rank);
            if(this.mask > 0) {
               this.flags = this.flags | 1;
            }
         }
         break;
      }

      // Each rank owns a 4-bit field in its suit long. Flag 2 needs bits 0 and 1 of the field set,
      // and flag 4 needs bits 0 to 2. For rank 5 the two-bit mask is 3 << 20.
      long bits = 3L << (rank << 2);
      if((this.activeSeat.hand[suit] & bits) == bits) {
         this.flags = this.flags | 2;
      }

      bits = 7L << (rank << 2);
      if((this.activeSeat.hand[suit] & bits) == bits) {
         this.flags = this.flags | 4;
      }

   }

   /**
    * Seat 1 never speaks. Half the lines come from the shared chat lines and half from the seat's own
    * labels, and topic * 3 selects a block of three lines.
    */
   private boolean chat(byte topic, int seat) {
      if(seat == 1) {
         return false;
      }

      // Returns whether showMessage accepted the line. Either source yields one of the three lines
      // of the topic's block.
      if((GameCanvas.randomNonNegative() & 1) == 0) {
         return this.showMessage(this.chatLines.getLine(topic * 3 + GameCanvas.randomRange(0, 2)), seat, false);
      }

      return this.showMessage(this.seats[seat].animator.textLines.getLine(topic * 3 + GameCanvas.randomRange(0, 2)), seat, false);
   }

   public final void drawMenu(Graphics graphics) {
      this.drawFrame(graphics);
      GameMenu.drawLeftIcon(this.iconBank, 3);
      // frame cycles 0 to 3 and widens the ring of options by that many pixels.
      ++GameMenu.frame;
      GameMenu.frame &= 3;
      if(this.flipped) {
         // A lastCard above 0 is shown in the centre as the tile the options refer to.
         if(this.lastCard > 0) {
            GameCanvas.drawSprite(this.iconBank.getImage(47), 95, 138, 5);
            Board.blitCard(this.faces, 15, 20, this.lastCard, 152, 115);
         }

         for(int option = 0; option < 4; ++option) {
            // Nibble option minus 1 gives a direction of -1, 0 or 1. frame, from 0 to 3,
            // pulses the spacing.
            int dy = ((4384 >> option * 4 & 15) - 1) * (45 + GameMenu.frame);
            int dx = ((529 >> option * 4 & 15) - 1) * (43 + GameMenu.frame);
            // Option i uses icon 39 + i when flag bit 1 << i is set and icon 43 + i when it is
            // not. Bits 1, 2, 4 and 8 match updateMenu's keys 4, 6, 8 and 2.
            GameCanvas.drawSprite(this.iconBank.getImage(((this.flags & 1 << option) == 0?43:39) + option), 100 - dx, 143 + dy, 5);
            graphics.drawImage(this.iconBank.getImage(25 + (12865 >> (option << 2) & 15)), 240 - (123 + dx + ((529 >> option * 4 & 15) - 1) * 24), 160 + dy + ((4384 >> option * 4 & 15) - 1) * 24, 3);
         }

      } else {
         if(this.lastCard > 0) {
            graphics.drawImage(this.iconBank.getImage(47), 98, 181, 20);
            GameCanvas.drawClipped(this.faces, 112, 195, (this.lastCard & 15) * 15 - 15, (this.lastCard >> 4) * 20, 15, 20);
         }

         // The front ring uses the same nibble tables as the flipped one, with dx and dy swapped
         // and labels from icon 21 + nibble option of 5170.
         for(int option = 0; option < 4; ++option) {
            int dx = ((4384 >> option * 4 & 15) - 1) * (45 + GameMenu.frame);
            int dy = ((529 >> option * 4 & 15) - 1) * (43 + GameMenu.frame);
            graphics.drawImage(this.iconBank.getImage(((this.flags & 1 << option) == 0?43:39) + option), 103 + dx, 187 + dy, 20);
            graphics.drawImage(this.iconBank.getImage(21 + (5170 >> (option << 2) & 15)), 120 + dx + ((4384 >> option * 4 & 15) - 1) * 24, 203 + dy + ((529 >> option * 4 & 15) - 1) * 24, 3);
         }

      }
   }

   public final void updateMenu() {
      int key = GameCanvas.keyCode;
      if(this.flipped) {
         key = GameMenu.mapKeyCode(key);
      }

      switch(key) {
      // The soft key declines every option. On another seat's turn, if that seat's tile is still
      // out, state 35 resumes the offer passes.
      case -6:
         flags = 0;
         if(1 != Board.currentSeat) {
            if(seats[Board.currentSeat].pickedCard > 0) {
               GameMenu.requestState(35);
               return;
            }
            // Otherwise each seat other than seat 1 is checked, in the order currentSeat + 3, + 2,
            // + 1, for a win on fromCard.
            for(int i = 3; i >= 1; --i) {
               int seat;
               if((seat = Board.currentSeat + i & 3) != 1) {
                  Board.findMove(seats[seat].hand, this.fromCard, 31);
                  if(Board.found != 0) {
                     Board.winner = seat;
                     Board.startMove(seats[Board.winner], this.fromCard, 1 | Board.moveFlags);
                     this.beginMove(fromCard, 0, Board.currentSeat, seat);
                     return;
                  }
                  GameMenu.requestState(32);
               }
            }

            return;
         }
         // On seat 1's own turn, declining returns to state 32, or plays the tile already picked
         // if there is one.
         if(activeSeat.pickedCard == -1) {
            GameMenu.requestState(32);
            return;
         }
         startPlay(activeSeat.pickedCard);
         return;
      // Key 6 applies a three-alike meld (kind 2) when flag 2 is set. Kind 2 takes its card from
      // selectedCard, so the 0 passed here is not read.
      case -4:
      case 54:
         if((flags & 2) > 0) {
            applyMeld(activeSeat, 0, 2);
            return;
         }
         break;
      case -3:
      case 52:
         // Key 4 takes a run. With several start ranks in mask, state 36 lets the player pick one,
         // and otherwise the single start is applied.
         if((flags & 1) > 0) {
            if(Board.countSet(this.mask) > 1) {
               GameMenu.requestState(36);
               return;
            }

            this.applyMeld(this.activeSeat, Board.singleCard(this.mask), 1);
            return;
         }
         break;
      case -2:
      case 56:
         // Key 8 on another seat's turn claims the discard as kind 4. On seat 1's own turn,
         // itemMask holds the candidates, as after onKey's key 56.
         if((flags & 4) > 0) {
            if(1 != Board.currentSeat) {
               this.applyMeld(this.activeSeat, 0, 4);
               return;
            }
            if(Board.countSet(this.itemMask) > 1) {
               GameMenu.requestState(37);
               return;
            }

            this.applyMeld(this.activeSeat, Board.singleCard(this.itemMask), 4);
            return;
         }
         break;
      case -1:
      case 50:
         // Key 2 declares a win. startMove gets flag 2 on seat 1's own turn and flag 1 for another
         // seat's tile, the same pairing that updateTurn and offerDiscard use.
         if((flags & 8) > 0) {
            Board.winner = 1;
            Board.findMove(activeSeat.hand, lastCard, 31);
            Board.startMove(activeSeat, lastCard, Board.currentSeat == 1 ?  2 | Board.moveFlags : 1 | Board.moveFlags);
            beginMove(lastCard, 0, Board.currentSeat, 1);
         }
         break;
      case 49:
         GameMenu.requestState(41);
         return;
      case 51:
         GameMenu.requestState(40);
         return;
      }

   }

   /**
    * seat is the speaking seat. Seat 1 never gets a bubble. A message that is not forced
    * never replaces one still on screen.
    */
   public final boolean showMessage(String text, int seat, boolean force) {
      if(seat == 1) {
         return false;
      } else {
         if(!force) {
            if(this.messageVisible) {
               return false;
            }

            if(this.chatLevel <= GameCanvas.randomRange(-1, 0)) {
               return false;
            }
         }

         if(messageImage == null) {
            this.messageImage = Image.createImage(126, 72);
         }

         // Messages of 7 or more characters get the full 126-px width because drawing wraps every
         // 7 characters. Shorter ones fit their text but are at least 83 px wide.
         this.messageWidth = text.length() >= 7?126:Math.max(83, 6 + GameCanvas.smallFont.stringWidth(text));
         this.message = text;
         this.messageSeat = seat;
         this.messageAge = 0;
         this.messageVisible = true;
         // Each seat has fixed bubble and tail positions in each layout. Seat 3's bubble is
         // centred on its own width.
         if(!this.flipped) {
            switch(seat) {
            case 0:
               this.anchorX = 202;
               this.anchorY = 164;
               this.messageX = 202 - this.messageWidth + 1;
               // Text longer than 7 characters wraps, so the bubble is raised by one 18-px line.
               this.messageY = 154 - (text.length() > 7?18:0);
               break;
            case 2:
               this.anchorX = 30;
               this.anchorY = 164;
               this.messageX = 38;
               this.messageY = 154 - (text.length() > 7?18:0);
               break;
            case 3:
               this.anchorX = 116;
               this.anchorY = 142;
               this.messageX = 120 - (this.messageWidth >> 1);
               this.messageY = 150;
            }
         } else {
            switch(seat) {
            case 0:
               this.anchorX = 282;
               this.anchorY = 112;
               this.messageX = 282 - this.messageWidth + 1;
               this.messageY = 102 - (text.length() > 7?18:0);
               break;
            case 2:
               this.anchorX = 30;
               this.anchorY = 112;
               this.messageX = 38;
               this.messageY = 102 - (text.length() > 7?18:0);
               break;
            case 3:
               this.anchorX = 156;
               this.anchorY = 91;
               this.messageX = 160 - (this.messageWidth >> 1);
               this.messageY = 98;
            }
         }

         return true;
      }
   }

   private void applyMeld(SearchState state, int card, int kind) {
      // card is the value chosen in a picker, a run start rank for kind 1 or a card code for kind
      // 4. selectedCard is the discard being claimed.
      int suit = card >> 4;
      int rank = card & 15;
      int playedSuit = this.selectedCard >> 4;
      int playedRank = this.selectedCard & 15;
      long bits = 0L;
      Board.found = 0;
      switch(kind) {
      // Kind 1 first adds the claimed rank to its suit and then removes mask 273 << (rank * 4),
      // one bit in each of three neighbouring rank fields. Claiming rank 4 with start 3 removes
      // ranks 3, 4 and 5. The move stores 256 with the suit and start rank.
      case 1:
         state.hand[playedSuit] = Board.addCard(state.hand[playedSuit], playedRank);
         bits = 273L << (rank << 2);
         state.hand[playedSuit] = Board.removeMask(state.hand[playedSuit], bits);
         ++state.moveCount;
         state.moves[state.moveCount] = 256 | (playedSuit << 4 | rank);
         // 16 is seat 1 << 4, the same encoding offerDiscard uses (seat << 4) when another seat
         // claims. Bit 64 marks the entry, and drawDiscardGrid draws it highlighted. The low nibble
         // keeps the discarding seat.
         Board.playedSeats[Board.queueSize - 1] |= 16;
         Board.playedSeats[Board.queueSize - 1] |= 64;
         this.beginMove(this.selectedCard, state.moves[state.moveCount], Board.currentSeat, state.seat);
         // drawnCard -1 leaves the claimer with no separate drawn tile, so its next play comes
         // from the hand.
         Board.drawnCard = -1;
         break;
      case 2:
         // Kind 2 removes the low two bits of the claimed rank's field and records 512 with the
         // claimed card. The discard is the third tile.
         bits = 3L << (playedRank << 2);
         state.hand[playedSuit] = Board.removeMask(state.hand[playedSuit], bits);
         ++state.moveCount;
         state.moves[state.moveCount] = 512 | this.selectedCard;
         Board.playedSeats[Board.queueSize - 1] |= 16;
         Board.playedSeats[Board.queueSize - 1] |= 64;
         this.beginMove(this.selectedCard, state.moves[state.moveCount], Board.currentSeat, state.seat);
         Board.drawnCard = -1;
         break;
      case 4:
         // Kind 4 on the seat's own turn folds the drawn tile into the hand first. If all four
         // bits of the rank field are set, the four tiles become a new 2816 meld. Otherwise one
         // bit is removed and an existing 512 meld of that card is upgraded to 768.
         if(state.seat == Board.currentSeat) {
            if(Board.drawnCard > 0) {
               state.hand[Board.suitIndex] = Board.addCard(state.hand[Board.suitIndex], Board.altCard);
               Board.drawnCard = -1;
            }

            bits = 15L << (rank << 2);
            if((state.hand[suit] & bits) != bits) {
               bits = 1L << (rank << 2);
               state.hand[suit] = Board.removeMask(state.hand[suit], bits);
               int pung = 512 | card;

               for(int move = 1; move <= state.moveCount; ++move) {
                  if(state.moves[move] == pung) {
                     state.moves[move] = 768 | card;
                     this.beginMove(card, state.moves[move], state.seat, state.seat);
                     break;
                  }
               }
            } else {
               state.hand[suit] = Board.removeMask(state.hand[suit], bits);
               ++state.moveCount;
               state.moves[state.moveCount] = 2816 | card;
               this.beginMove(card, state.moves[state.moveCount], state.seat, state.seat);
            }
         } else {
            // Claiming a discard as kind 4 removes three bits of the rank field and records 768
            // with the claimed card.
            state.hand[playedSuit] = Board.removeMask(state.hand[playedSuit], 7L << (playedRank << 2));
            ++state.moveCount;
            state.moves[state.moveCount] = 768 | this.selectedCard;
            Board.playedSeats[Board.queueSize - 1] |= 16;
            Board.playedSeats[Board.queueSize - 1] |= 64;
            this.beginMove(this.selectedCard, state.moves[state.moveCount], Board.currentSeat, state.seat);
            Board.drawnCard = -1;
         }

         // Every kind 4 path clears Board.concealed.
         Board.concealed = false;
      }

      // After any meld, seat 1's cursor returns to the first tile and its hand is re-sorted.
      if(state.seat == 1) {
         this.pendingIndex = 0;
         Board.sortHand(state.hand);
      }

   }

   private void drawStackRight(SearchState state) {
      // Layout slots are used from 12 down. Each meld takes three open slots and the rest are
      // drawn as hidden tiles, so with one meld slots 12 to 10 are open and 9 to 0 hidden.
      int tile = 12;

      for(int move = 1; move <= state.moveCount; ++move) {
         // Image bases within tileBank are 27 for open meld tiles, 14 for 2816 melds and 40 for
         // hidden tiles.
         switch(state.moves[move] & 3840) {
         case 256:
         case 512:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSprite(this.tileBank.getImage(27 + this.openImages[tile]), 47 + this.openY[tile] - this.openHeights[tile], 12 + this.openX[tile],5);
               --tile;
            }
            break;
         case 768:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSprite(this.tileBank.getImage(27 + this.openImages[tile]), (47 + this.openY[tile] - this.openHeights[tile]), 12 + this.openX[tile],5);
               --tile;
            }

            // After the three decrements, tile + 2 is the group's middle slot. The fourth tile is
            // drawn there again, shifted 3 + move px.
            GameCanvas.drawSprite(this.tileBank.getImage(27 + this.openImages[tile + 2]), 47 + this.openY[tile + 2] - this.openHeights[tile + 2] + 3 + move, 12 + this.openX[tile + 2], 5);
            break;
         case 2816:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSprite(this.tileBank.getImage(14 + this.openImages[tile]), (47 + this.openY[tile] - this.openHeights[tile]), 12 + this.openX[tile],5);
               --tile;
            }

            GameCanvas.drawSprite(this.tileBank.getImage(14 + this.openImages[tile + 2]), 47 + this.openY[tile + 2] - this.openHeights[tile + 2] + 3 + move, 12 + this.openX[tile + 2], 5);
         }
      }

      for(; tile >= 0; --tile) {
         GameCanvas.drawSprite(this.tileBank.getImage(40 + this.hiddenImages[tile]), 47 + this.hiddenY[tile] - this.hiddenHeights[tile], 12 + this.hiddenX[tile], 5);
      }

   }

   private void drawStackFar(SearchState state) {
      // Front-view seat 0 uses the same slot walk as drawStackRight, mirrored about x 240 and
      // measured up from baseline 261.
      int tile = 12;

      for(int move = 1; move <= state.moveCount; ++move) {
         switch(state.moves[move] & 3840) {
         case 256:
         case 512:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSpriteMirrored(this.tileBank.getImage(27 + this.openImages[tile]), 240 - this.openX[tile] - this.openWidths[tile], 261 - this.openY[tile], 20);
               --tile;
            }
            break;
         case 768:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSpriteMirrored(this.tileBank.getImage(27 + this.openImages[tile]), 240 - this.openX[tile] - this.openWidths[tile], 261 - this.openY[tile], 20);
               --tile;
            }

            GameCanvas.drawSpriteMirrored(this.tileBank.getImage(27 + this.openImages[tile + 2]), 240 - this.openX[tile + 2] - this.openWidths[tile + 2], 261 - this.openY[tile + 2] - 3 - move, 20);
            break;
         case 2816:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSpriteMirrored(this.tileBank.getImage(14 + this.openImages[tile]), 240 - this.openX[tile] - this.openWidths[tile], 261 - this.openY[tile], 20);
               --tile;
            }

            GameCanvas.drawSpriteMirrored(this.tileBank.getImage(14 + this.openImages[tile + 2]), 240 - this.openX[tile + 2] - this.openWidths[tile + 2], 261 - this.openY[tile + 2] - 3 - move, 20);
         }
      }

      for(; tile >= 0; --tile) {
         GameCanvas.drawSpriteMirrored(this.tileBank.getImage(40 + this.hiddenImages[tile]), 240 - this.hiddenX[tile] - this.hiddenWidths[tile], 261 - this.hiddenY[tile], 20);
      }

   }

   private void drawStackNear(SearchState state) {
      // Flipped-view seat 0 uses the slot walk of drawStackRight with positions measured from the
      // far edge as 308 - x - width.
      int tile = 12;

      for(int move = 1; move <= state.moveCount; ++move) {
         switch(state.moves[move] & 3840) {
         case 256:
         case 512:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSprite(this.tileBank.getImage(27 + this.openImages[tile]), 47 + this.openY[tile] - this.openHeights[tile], 308 - this.openX[tile] - this.openWidths[tile], 7);
               --tile;
            }
            break;
         case 768:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSprite(this.tileBank.getImage(27 + this.openImages[tile]), 47 + this.openY[tile] - this.openHeights[tile], 308 - this.openX[tile] - this.openWidths[tile], 7);
               --tile;
            }

            GameCanvas.drawSprite(this.tileBank.getImage(27 + this.openImages[tile + 2]), 47 + this.openY[tile + 2] - this.openHeights[tile + 2] + 3 + move, 308 - this.openX[tile + 2] - this.openWidths[tile + 2], 7);
            break;
         case 2816:
            for(int part = 0; part < 3; ++part) {
               GameCanvas.drawSprite(this.tileBank.getImage(14 + this.openImages[tile]), 47 + this.openY[tile] - this.openHeights[tile], 308 - this.openX[tile] - this.openWidths[tile], 7);
               --tile;
            }

            GameCanvas.drawSprite(this.tileBank.getImage(14 + this.openImages[tile + 2]), 47 + this.openY[tile + 2] - this.openHeights[tile + 2] + 3 + move, 308 - this.openX[tile + 2] - this.openWidths[tile + 2], 7);
         }
      }

      for(; tile >= 0; --tile) {
         GameCanvas.drawSprite(this.tileBank.getImage(40 + this.hiddenImages[tile]), 47 + this.hiddenY[tile] - this.hiddenHeights[tile], 308 - this.hiddenX[tile] - this.hiddenWidths[tile], 7);
      }

   }

   private void drawStackTop(Graphics graphics, SearchState state) {
      // Front-view seat 2 draws the same slots unmirrored, measured up from baseline 261.
      int tile = 12;

      for(int move = 1; move <= state.moveCount; ++move) {
         switch(state.moves[move] & 3840) {
         case 256:
         case 512:
            for(int part = 0; part < 3; ++part) {
               graphics.drawImage(this.tileBank.getImage(27 + this.openImages[tile]), this.openX[tile], 261 - this.openY[tile], 20);
               --tile;
            }
            break;
         case 768:
            for(int part = 0; part < 3; ++part) {
               graphics.drawImage(this.tileBank.getImage(27 + this.openImages[tile]), this.openX[tile], 261 - this.openY[tile], 20);
               --tile;
            }

            graphics.drawImage(this.tileBank.getImage(27 + this.openImages[tile + 2]), this.openX[tile + 2], 261 - this.openY[tile + 2] - 3 - move, 20);
            break;
         case 2816:
            for(int part = 0; part < 3; ++part) {
               graphics.drawImage(this.tileBank.getImage(14 + this.openImages[tile]), this.openX[tile], 261 - this.openY[tile], 20);
               --tile;
            }

            graphics.drawImage(this.tileBank.getImage(14 + this.openImages[tile + 2]), this.openX[tile + 2], 261 - this.openY[tile + 2] - 3 - move, 20);
         }
      }

      for(; tile >= 0; --tile) {
         graphics.drawImage(this.tileBank.getImage(40 + this.hiddenImages[tile]), this.hiddenX[tile], 261 - this.hiddenY[tile], 20);
      }

   }

   public final void drawDiscard(Graphics graphics) {
      this.drawFrame(graphics);
      if(this.flipped) {
         // The preview sits at the current seat's offset, taken from byte currentSeat of packed
         // constants.
         this.drawPreviewSide(144 + (byte)(8650875 >>> (Board.currentSeat << 3) & 255), (byte)(-167300345 >>> (Board.currentSeat << 3) & 255) + 108, this.pendingCard);
      } else {
         this.drawPreview(graphics, 104 + (byte)(11272275 >>> (Board.currentSeat << 3) & 255), (byte)(-166768625 >>> (Board.currentSeat << 3) & 255) + 160, this.pendingCard);
      }

      // frame is counted up here, and commitPlay runs once it passes 3.
      ++GameMenu.frame;
      if(GameMenu.frame > 3) {
         this.commitPlay();
      }

   }

   private void beginMove(int fromCard, int toCard, int fromSeat, int toSeat) {
      this.fromCard = fromCard;
      this.toCard = toCard;
      this.fromSeat = fromSeat;
      this.toSeat = toSeat;
      this.moveType = 3;
      // moveType comes from the meld kind in toCard: 256 gives 0, 512 gives 1, and 768 and 2816
      // both give 2 because (toCard & 768) >> 8 is 3 for each. A toCard of 0 is a win: 4 when a
      // seat wins on its own tile and 3 when it claims another's.
      if(this.toCard > 0) {
         this.moveType = ((this.toCard & 768) >> 8) - 1 & 3;
      } else {
         this.moveType = fromSeat == toSeat?4:3;
      }

      // The receiving seat gets phase 4, and state 39 runs the animation.
      this.seats[toSeat].setPhase((byte)4);
      GameMenu.requestState(39);
   }

   public final void drawAnimation(Graphics graphics) {
      this.animateSeats(false);
      this.drawFrame(graphics);
      // fade runs three phases: 0 shows a call-out, 1 shows the meld and waits for a key, and 2
      // counts down before finishMove.
      switch (GameMenu.fade) {
         case 0: {
            int dx;
            int dy;
            if (this.flipped) {
               dy = 160 + (byte)(8978551 >>> (this.toSeat << 3) & 255);
               dx = 108 + (byte)(-66243827 >>> (this.toSeat << 3) & 255);
               // Frames 0 to 3 use icons 35 to 38, and frames 4 to 10 show icon 31 + moveType,
               // where moveType 4 shares icon 34 with 3. After frame 10 the phase moves to 1.
               if (GameMenu.frame < 4) {
                  GameCanvas.drawSprite(this.iconBank.getImage(35 + GameMenu.frame), 240 - dx - 37, dy - 63, 5);
               } else {
                  GameCanvas.drawSprite(this.iconBank.getImage(31 + (this.moveType == 4 ? 3 : this.moveType)), 240 - dx - 15, dy - 16, 5);
               }
            } else {
               dx = 120 + (byte)(11599951 >>> (this.toSeat << 3) & 255);
               dy = 160 + (byte)(Config.seatOffsetsY >>> (this.toSeat << 3) & 255);
               if (GameMenu.frame < 4) {
                  graphics.drawImage(this.iconBank.getImage(35 + GameMenu.frame), dx, dy, 3);
               } else {
                  graphics.drawImage(this.iconBank.getImage(31 + (this.moveType == 4 ? 3 : this.moveType)), dx, dy, 3);
               }
            }

            ++GameMenu.frame;
            if (GameMenu.frame > 10) {
               GameMenu.fade = 1;
               GameMenu.frame = 0;
            }
            break;
         }
         case 1: {
            // bounce cycles 0 to 3 and nudges icon 52 on each frame.
            this.game.bounce++;
            this.game.bounce &= 3;
            int dx;
            int dy;
            if (this.flipped) {
               dy = 160 + (byte)(8978551 >>> (this.toSeat << 3) & 255);
               dx = 108 + (byte)(-66243827 >>> (this.toSeat << 3) & 255);
               int cardX = dy - 30;
               int cardY = dx + 6;
               GameCanvas.drawSprite(this.iconBank.getImage(53), 198 - dx, dy - 39, 5);
               GameCanvas.drawSprite(this.iconBank.getImage(52), 192 - dx - this.game.bounce, dy - 5, 5);
               Board.setFaces(this.faces, 15, 20);
               Board.setBodies(this.bodies, 20, 31, 20, 2, 9);
               switch (this.moveType) {
                  case 0:
                     Board.drawMeldRotated(this.toCard, cardX, cardY, false, false);
                     // For a run the claimed tile is highlighted at its place in the run, its rank
                     // offset times 20 px, so start 3 with claimed rank 5 puts it at cardX + 40.
                     Board.drawTileRotated(this.fromCard, cardX + ((this.fromCard & 15) - (this.toCard & 15)) * 20, cardY, true);
                     break;
                  case 3:
                  case 4:
                     // Wins show only the winning tile, one tile width in.
                     Board.drawTileRotated(this.fromCard, cardX + 20, cardY, false);
                     break;
                  default:
                     Board.drawMeldRotated(this.toCard, cardX, cardY, false, false);
               }
            } else {
               dx = 120 + (byte)(11599951 >>> (this.toSeat << 3) & 255);
               dy = 160 + (byte)(Config.seatOffsetsY >>> (this.toSeat << 3) & 255);
               int cardX = dx - 30;
               int cardY = dy + 6;
               graphics.drawImage(this.iconBank.getImage(53), dx, dy, 17);
               graphics.drawImage(this.iconBank.getImage(52), dx, dy + this.game.bounce + 37, 17);
               Board.setFaces(this.faces, 15, 20);
               Board.setBodies(this.bodies, 20, 31, 20, 2, 2);
               switch (this.moveType) {
                  case 0:
                     Board.drawMeld(graphics, this.toCard, cardX, cardY, false, false);
                     Board.drawTile(this.fromCard, cardX + ((this.fromCard & 15) - (this.toCard & 15)) * 20, cardY, true);
                     break;
                  case 3:
                  case 4:
                     Board.drawTile(this.fromCard, cardX + 20, cardY, false);
                     break;
                  default:
                     Board.drawMeld(graphics, this.toCard, cardX, cardY, false, false);
               }
            }

            GameMenu.drawLeftIcon(this.iconBank, 1);
            // Any of these keys closes the display. A meld from another seat lets the discarder
            // speak on topic 0 and sets it to phase 5, while a win lets the winner speak on topic
            // 2.
            switch (GameCanvas.keyCode) {
               case -7:
               case -6:
               case -5:
               case 53:
                  boolean spoke = false;
                  if (this.toCard > 0) {
                     if (this.fromSeat != this.toSeat) {
                        spoke = this.chat((byte)0, this.fromSeat);
                        this.seats[this.fromSeat].pickedCard = -1;
                        this.seats[this.fromSeat].setPhase((byte)5);
                     }

                     if (this.toSeat == 1) {
                        this.seats[this.toSeat].pickedCard = -1;
                     }
                  } else {
                     this.seats[this.toSeat].pickedCard = -1;
                     spoke = this.chat((byte)2, this.toSeat);
                     if (this.fromSeat != this.toSeat) {
                        this.seats[this.fromSeat].pickedCard = -1;
                        this.seats[this.fromSeat].setPhase((byte)5);
                     }
                  }

                  GameMenu.fade = 2;
                  // Starting at 20 after a bubble gives 19 more frames before finishMove, and
                  // starting at 3 gives 2.
                  GameMenu.frame = spoke ? 20 : 3;
            }
            break;
         }
         case 2:
            GameMenu.frame--;
            if (GameMenu.frame <= 1) {
               this.finishMove();
            }
      }

   }

   private void finishMove() {
      switch(this.moveType) {
      case 2:
         Board.moveFlags |= 4;
         Board.drawnCard = 0;
         this.flashTimer = 10;
         // Clearing drawnCard makes updateTurn draw a replacement tile. The tile of an added kong
         // (kind 768) is first offered to the other seats, who may rob it.
         this.fromCard = this.toCard & 255;
         if(Board.currentSeat == this.toSeat && (this.toCard & 3840) == 768 && this.offerKong()) {
            return;
         }
         // Otherwise the meld's owner takes the replacement tile through advanceSeat.
         this.advanceSeat(this.toSeat);
         break;
      case 3:
      case 4:
         // A win sets each computer seat to phase 4 if it won and phase 5 if not. Seat 1 is left
         // alone, and state 43 follows.
         for(int i = 0; i < 4; ++i) {
            if(i != 1) {
               this.seats[i].setPhase(Board.winner == i?(byte)4:(byte)5);
            }
         }
         GameMenu.requestState(43);
         break;
      default:
         // After a run or three-alike meld the claimer takes the turn. A computer seat plays the
         // pickedCard chosen when it claimed, and seat 1 returns to state 32 to choose.
         Board.currentSeat = this.toSeat;
         if(Board.currentSeat != 1) {
            this.startPlay(this.seats[Board.currentSeat].pickedCard);
            return;
         }

         this.flashTimer = 10;
         GameMenu.requestState(32);
      }

   }

   private boolean offerKong() {
      // Checks the other three seats in the order currentSeat + 3, + 2, + 1, and the first that
      // can win takes the tile. Seat 1 is asked through state 34 with only flag 8. Returns true
      // when a seat was found.
      for(int step = 3; step >= 1; --step) {
         int seat = Board.currentSeat + step & 3;
         Board.findMove(this.seats[seat].hand, this.fromCard, 31);
         if(Board.found != 0) {
            if(seat == 1) {
               this.flags = 8;
               this.lastCard = this.fromCard;
               GameMenu.requestState(34);
            } else {
               Board.winner = seat;
               Board.startMove(this.seats[Board.winner], this.fromCard, 1 | Board.moveFlags);
               this.beginMove(this.fromCard, 0, Board.currentSeat, seat);
            }
            return true;
         }
      }
      return false;
   }

   public final void passDiscard(Graphics graphics) {
      this.animateSeats(false);
      this.drawFrame(graphics);
      if(this.offerDiscard()) {
         return;
      }
      // If nobody claims, the turn passes to currentSeat - 1 mod 4, so seat 0 is followed by 3,
      // then 2, then 1.
      Board.currentSeat--;
      Board.currentSeat &= 3;
      this.advanceSeat(Board.currentSeat);
   }

   private void advanceSeat(int seat) {
      Board.currentSeat = seat;
      // drawnCard 0 makes updateTurn start the new turn, and seat 1 also gets its preview back.
      Board.drawnCard = 0;
      if(Board.currentSeat == 1) {
         this.flashTimer = 10;
      }

      // When wallFront exceeds wallBack the round goes to state 38 with no claiming seat.
      if(Board.wallFront > Board.wallBack) {
         Board.winner = -1;
         GameMenu.requestState(38);
      } else {
         GameMenu.requestState(32);
      }
   }

   // offers the played card to the other seats in turn
   private boolean offerDiscard() {
      int seat;
      // These are three passes over the other seats, and the queue counters are fields so that a
      // pass can be resumed. Pass one handles claims through findMove. Pass two handles melds for
      // seats that are not ready. The deferred pass handles only the next seat. With queue value
      // 3 the order is currentSeat + 3, + 2, + 1. For example, currentSeat 0 offers seats 3, 2, 1.
      while(this.winQueue >= 1) {
         if((seat = Board.currentSeat + this.winQueue & 3) == 1) {
            // Seat 1 is asked only when flags bit 8 is set. winQueue is decremented before
            // leaving, so a later call resumes after seat 1.
            if((this.flags & 8) == 8) {
               --this.winQueue;
               this.lastCard = this.selectedCard;
               GameMenu.requestState(34);
               return true;
            }
         } else {
            // A computer seat claims when findMove finds a win, and startMove gets flag 1 because
            // the tile came from another seat.
            Board.findMove(this.seats[seat].hand, this.selectedCard, 31);
            if(Board.found != 0) {
               Board.winner = seat;
               Board.startMove(this.seats[Board.winner], this.selectedCard, 1 | Board.moveFlags);
               this.beginMove(this.selectedCard, 0, Board.currentSeat, seat);
               return true;
            }
         }
         --this.winQueue;
      }
      while(this.meldQueue >= 1) {
         if(!this.seats[seat = Board.currentSeat + this.meldQueue & 3].ready) {
            if(seat == 1) {
               // Seat 1 is offered only when setOffers set flag 2 or flag 4.
               if((this.flags & 6) > 0) {
                  --this.meldQueue;
                  this.lastCard = this.selectedCard;
                  GameMenu.requestState(34);
                  return true;
               }
            } else {
               byte meld;
               // findMeld with mode 33 may pick a meld, and a result other than -1 or a positive
               // lastMove counts as a claim. The claimer's position goes into bits 4 and 5 of the
               // discard's playedSeats entry, and bit 64 marks it.
               if((meld = SearchState.findMeld(this.seats[seat], this.selectedCard, 33)) != -1 || SearchState.lastMove > 0) {
                  this.seats[seat].pickedCard = meld;
                  this.beginMove(this.selectedCard, SearchState.lastMove, Board.currentSeat, seat);
                  Board.playedSeats[Board.queueSize - 1] |= seat << 4;
                  Board.playedSeats[Board.queueSize - 1] |= 64;
                  return true;
               }
            }
         }
         --this.meldQueue;
      }
      // The run pass concerns only currentSeat - 1, the next seat in turn order, and it is skipped
      // when that seat is ready.
      if(this.chowPending) {
         if(this.seats[seat = Board.currentSeat - 1 & 3].ready) {
            return false;
         }
         if(seat == 1) {
            if((this.flags & 1) == 1) {
               this.chowPending = false;
               this.lastCard = this.selectedCard;
               GameMenu.requestState(34);
               return true;
            }
            return false;
         }
         byte meld;
         // findMeld with mode 49 chooses the run for a computer seat.
         if((meld = SearchState.findMeld(this.seats[seat], this.selectedCard, 49)) != -1) {
            this.seats[seat].pickedCard = meld;
            this.beginMove(this.selectedCard, SearchState.lastMove, Board.currentSeat, seat);
            Board.playedSeats[Board.queueSize - 1] |= seat << 4;
            Board.playedSeats[Board.queueSize - 1] |= 64;
            return true;
         }
      }
      return false;
   }

   private void startPlay(byte card) {
      // clears bit 2 of the move flags
      Board.moveFlags |= 4;
      Board.moveFlags -= 4;
      // pendingCard waits for drawDiscard, and flashTimer -1 hides seat 1's preview.
      this.pendingCard = card;
      this.flashTimer = -1;
      int label;
      if((label = this.seats[Board.currentSeat].animator.indexOf(card)) >= 0) {
         this.showMessage(this.seats[Board.currentSeat].animator.textLines.getLine(12 + label), Board.currentSeat, false);
      }
      GameMenu.requestState(46);
   }

   private void commitPlay() {
      GameCanvas.playOnce(GameMenu.discardSound);
      // The tile is now shown in front of the seat.
      this.seats[Board.currentSeat].pickedCard = this.pendingCard;
      // Seat 1's own discard is not offered back to it, so setOffers runs only for the other
      // seats.
      if(Board.currentSeat != 1) {
         this.setOffers(this.pendingCard, (1 - Board.currentSeat & 3) << 4);
      }

      this.selectedCard = this.pendingCard;
      // The owner goes in the low nibble of playedSeats, and drawDiscardGrid groups tiles by it. The
      // higher bits are added later by claims.
      Board.playedCards[Board.queueSize] = this.selectedCard;
      Board.playedSeats[Board.queueSize] = (byte)Board.currentSeat;
      Board.queueSize++;
      // seenMasks records the discard in its suit's long.
      Board.seenMasks[this.selectedCard >> 4] = Board.addCard(Board.seenMasks[this.selectedCard >> 4], this.selectedCard);
      // Each discard restarts all three offer passes of offerDiscard.
      this.winQueue = 3;
      this.meldQueue = 3;
      this.chowPending = true;
      // When wallFront exceeds wallBack, only claims stay possible. The meld passes are skipped, and
      // every flag except 8 is cleared.
      if(Board.wallFront > Board.wallBack) {
         this.meldQueue = 0;
         this.chowPending = false;
         this.flags &= 8;
      }

      GameMenu.requestState(35);
   }

   public final void drawSelect(Graphics graphics) {
      int key = GameCanvas.keyCode;
      if (this.flipped) {
         key = GameMenu.mapKeyCode(key);
      }

      switch (key) {
         case -5:
         case 53:
            this.selectedCard = (byte)this.lastCard;
            // The row is passed as the card, so in applyMeld suit becomes 0 and rank becomes
            // the chosen start rank. The suit comes from selectedCard, which is set on the line
            // above.
            this.applyMeld(this.activeSeat, GameMenu.row, 1);
            return;
         case -2:
         case 56:
            // These loops only end if mask has a bit set in 0 to 7. The row is also a run
            // start rank, not a card code.
            do {
               GameMenu.row = GameCanvas.incCycle(GameMenu.row, 8, true);
            } while ((this.mask & 1 << GameMenu.row) == 0);
            break;
         case -1:
         case 50:
            do {
               GameMenu.row = GameCanvas.decCycle(GameMenu.row, 8, true);
            } while ((this.mask & 1 << GameMenu.row) == 0);
            break;
         case 42:
            this.toggleView();
      }

      this.drawFrame(graphics);
      ++GameMenu.frame;
      GameMenu.frame &= 3;
      if (this.flipped) {
         GameCanvas.drawSprite(this.iconBank.getImage(54), 41, 122, 5);
         Board.setFaces(this.faces, 15, 20);
         Board.setBodies(this.bodies, 20, 31, 20, 2, 9);
         GameCanvas.drawSprite(this.iconBank.getImage(47), 138, 138, 5);
         Board.blitCard(this.faces, 15, 20, this.lastCard, 152, 72);
         int y = 102;

         // Each set start rank r from 1 to 7 shows three tiles of the discard's suit, (lastCard &
         // 240) + r, r + 1 and r + 2. For suit 1 and r 3 these are cards 19, 20 and 21, and row r
         // is highlighted.
         for(int rank = 1; rank <= 7; ++rank) {
            if ((this.mask & 1 << rank) != 0) {
               for(int k = 0; k < 3; ++k) {
                  Board.drawTileRotated((this.lastCard & 240) + rank + k, 130 + 20 * k, y, rank == GameMenu.row);
               }

               y += 31;
            }
         }

      } else {
         graphics.drawImage(this.iconBank.getImage(54), 120, 178, 17);
         Board.setFaces(this.faces, 15, 20);
         Board.setBodies(this.bodies, 20, 31, 20, 2, 2);
         graphics.drawImage(this.iconBank.getImage(47), 98, 138, 20);
         GameCanvas.drawClipped(this.faces, 112, 152, (this.lastCard & 15) * 15 - 15, (this.lastCard >> 4) * 20, 15, 20);
         int y = 182;

         for(int rank = 1; rank <= 7; ++rank) {
            if ((this.mask & 1 << rank) != 0) {
               for(int k = 0; k < 3; ++k) {
                  Board.drawTile((this.lastCard & 240) + rank + k, 90 + 20 * k, y, rank == GameMenu.row);
               }

               y += 31;
            }
         }

      }
   }

   public final void drawSelectMask(Graphics graphics) {
      int key = GameCanvas.keyCode;
      if(this.flipped) {
         key = GameMenu.mapKeyCode(key);
      }

      switch(key) {
      case -5:
      case 53:
         // row is a card code here and is passed as the card for kind 4.
         this.applyMeld(this.activeSeat, GameMenu.row, 4);
         break;
      case -2:
      case 56:
         do {
            // These loops only end if itemMask has a bit set below 48.
            GameMenu.row = GameCanvas.incCycle(GameMenu.row, 48, true);
         } while((this.itemMask & 1L << GameMenu.row) == 0L);
         break;
      case -1:
      case 50:
         do {
            GameMenu.row = GameCanvas.decCycle(GameMenu.row, 48, true);
         } while((this.itemMask & 1L << GameMenu.row) == 0L);
         break;
      case 42:
         this.toggleView();
      }

      this.drawFrame(graphics);
      if(this.flipped) {
         GameCanvas.drawSprite(this.iconBank.getImage(54), 41, 122, 5);
         Board.setFaces(this.faces, 15, 20);
         Board.setBodies(this.bodies, 20, 31, 20, 2, 9);
         int y = 102;
         long bits = this.itemMask;

         // Each set bit of itemMask is a card code and is drawn as that tile, one per 31-px row.
         // The loop stops once no higher bits remain.
         for(int card = 0; bits > 0L; ++card) {
            if((bits & 1L) == 1L) {
               Board.drawTileRotated(card, 150, y, card == GameMenu.row);
               y += 31;
            }

            bits >>= 1;
         }

      } else {
         graphics.drawImage(this.iconBank.getImage(54), 120, 178, 17);
         Board.setFaces(this.faces, 15, 20);
         Board.setBodies(this.bodies, 20, 31, 20, 2, 2);
         int y = 182;
         long bits = this.itemMask;

         for(int card = 0; bits > 0L; ++card) {
            if((bits & 1L) == 1L) {
               Board.drawTile(card, 110, y, card == GameMenu.row);
               y += 31;
            }

            bits >>= 1;
         }

      }
   }

   private void drawMessageBox() {
      ++this.messageAge;
      if(this.messageAge > 10) {
         this.messageVisible = false;
      }

      // In the rotated view the stored x becomes the top and 240 - messageY - 3 becomes the right
      // edge.
      int top = this.messageX;
      int right = 240 - this.messageY - 3;
      int length = this.message.length();
      // Text is cut every 7 characters without regard to words, at 18 px per line, so 10
      // characters make 2 lines and a box 36 px tall.
      int lines = (length + 7 - 1) / 7;
      int height = lines * 18;
      GameCanvas.drawSprite(this.iconBank.getImage(112), right, top, 5);
      GameCanvas.drawSprite(this.iconBank.getImage(112), right, top + this.messageWidth - 80, 7);
      GameCanvas.drawSprite(this.iconBank.getImage(112), right - 3 - height, top, 4);
      GameCanvas.drawSprite(this.iconBank.getImage(112), right - 3 - height, top + this.messageWidth - 80, 6);
      // The text is drawn upright into messageImage, which is then drawn with drawSprite clipped
      // to the bubble's area.
      Graphics buffer = this.messageImage.getGraphics();
      buffer.setFont(GameCanvas.smallFont);
      int lineY = 0;
      buffer.setColor(0);
      buffer.drawRect(0, 0, this.messageWidth - 1, height);
      buffer.setColor(16777215);
      buffer.fillRect(1, 0, this.messageWidth - 2, height);
      buffer.setColor(0);

      for(int start = 0; start < length; start += 7) {
         if(start + 7 > length) {
            buffer.drawSubstring(this.message, start, length - start, 5, lineY, 20);
         } else {
            buffer.drawSubstring(this.message, start, 7, 5, lineY, 20);
         }

         lineY += 18;
      }

      GameCanvas.graphics.setClip(right - height, top, height, this.messageWidth );
      GameCanvas.drawSprite(this.messageImage, right - 72, top, 5);
      GameCanvas.graphics.setClip(0, 0, 240, 320);
      // The tail goes at the anchor swapped into rotated coordinates, with its drawSprite mode
      // taken from nibble messageSeat of 1797.
      GameCanvas.drawSprite(this.iconBank.getImage(111), 240 - this.anchorY - 8, this.anchorX, 1797 >> this.messageSeat * 4 & 15);
   }

   public final void drawDiscardGrid(Graphics graphics) {
      // The grid shows only while key 51 is held. On release the previous state returns.
      if(GameCanvas.pressedKey != 51) {
         GameMenu.requestState(GameMenu.prev);
         return;
      }

      if(this.flipped) {
         this.drawTableRotated(graphics, true, false);
         this.drawSeatsSide(graphics, true);
         graphics.setColor(14803455);

         // Each seat's column, row and count live on SearchState and restart every frame.
         for(int seat = 0; seat < 4; ++seat) {
            this.seats[seat].drawCount = 0;
            this.seats[seat].col = 0;
            this.seats[seat].gridRow = 0;
            this.seats[seat].baseX = (short)(-10133782071869355L >>> (seat << 4) & 65535L) + 160;
            this.seats[seat].baseY = seat == 1?178:16;
         }

         int ownCards = 0;

         // Seat 1's discards are counted so that a short row can be centred.
         for(int i = 0; i < Board.queueSize; ++i) {
            if(1 == (Board.playedSeats[i] & 15)) {
               ++ownCards;
            }
         }

         if(ownCards < 21) {
            this.seats[1].baseX = 320 - ownCards * 15 >> 1;
            this.seats[1].baseY = 201;
         }

         Board.setFaces(this.smallFaces, 12, 14);
         Board.setBodies(this.sideBodies, 15, 23, 15, 1, 7);

         // Tiles are grouped by the owner in the low nibble and laid out 15 px across and 23 px
         // down. Claimed entries, marked by bit 64, are highlighted.
         for(int i = 0; i < Board.queueSize; ++i) {
            int owner = Board.playedSeats[i] & 15;
            Board.drawTileRotated(Board.playedCards[i], this.seats[owner].baseX + this.seats[owner].col * 15, this.seats[owner].baseY + this.seats[owner].gridRow * 23, (Board.playedSeats[i] & 64) > 0);
            this.seats[owner].drawCount++;
            this.seats[owner].col++;
            // In this layout seat 1 wraps after 21 tiles and the other seats after 5.
            if(this.seats[owner].col >= (owner == 1?21:5)) {
               this.seats[owner].col = 0;
               this.seats[owner].gridRow++;
            }
         }

      } else {
         this.drawTable(graphics, true, false);
         this.drawSeats(graphics, true);
         graphics.setColor(14803455);

         for(int seat = 0; seat < 4; ++seat) {
            this.seats[seat].drawCount = 0;
            this.seats[seat].col = 0;
            this.seats[seat].gridRow = 0;
            this.seats[seat].baseX = (byte)(-494368708 >>> (seat << 3) & 255) + 120;
            this.seats[seat].baseY = seat == 1?251:16;
         }

         int ownCards = 0;

         for(int i = 0; i < Board.queueSize; ++i) {
            if(1 == (Board.playedSeats[i] & 15)) {
               ++ownCards;
            }
         }

         // With fewer than 16 own discards seat 1's row is centred, so 6 tiles start at (240 - 90)
         // >> 1 = 75.
         if(ownCards < 16) {
            this.seats[1].baseX = 240 - ownCards * 15 >> 1;
            this.seats[1].baseY = 274;
         }

         Board.setFaces(this.smallFaces, 12, 14);
         Board.setBodies(this.sideBodies, 15, 23, 15, 1, 2);

         for(int i = 0; i < Board.queueSize; ++i) {
            int owner = Board.playedSeats[i] & 15;
            Board.drawTile(Board.playedCards[i], this.seats[owner].baseX + this.seats[owner].col * 15, this.seats[owner].baseY + this.seats[owner].gridRow * 23, (Board.playedSeats[i] & 64) > 0);
            this.seats[owner].drawCount++;
            this.seats[owner].col++;
            // In the front layout seat 1 wraps after 16 tiles and the other seats after 4.
            if(this.seats[owner].col >= (owner == 1?16:4)) {
               this.seats[owner].col = 0;
               this.seats[owner].gridRow++;
            }
         }

      }
   }

   public final void drawMeldGrid(Graphics graphics) {
      // The meld grid shows only while key 49 is held.
      if(GameCanvas.pressedKey != 49) {
         GameMenu.requestState(GameMenu.prev);
         return;
      }

      if(this.flipped) {
         this.drawTableRotated(graphics, true, false);
         this.drawSeatsSide(graphics, true);
         Board.setFaces(this.faces, 15, 20);
         Board.setBodies(this.bodies, 20, 31, 20, 2, 9);

         for(int seat = 0; seat < 4; ++seat) {
            if(seat == 1) {
               for(int move = 1; move <= this.activeSeat.moveCount; ++move) {
                  // Seat 1's melds form two columns 80 px apart, filled left then right, so meld 3
                  // lands in column 0 of row 1.
                  Board.drawMeldRotated(this.activeSeat.moves[move], 90 + (move - 1 & 1) * 20 * 4, 162 + (move - 1 >> 1) * 31, false, false);
               }
            } else {
               // Each other seat gets one column, with its x from 16 bits of a packed long and its
               // melds 31 px apart.
               int x = (short)(-8163461519376284L >>> (seat << 4) & 65535L) + 160;

               for(int move = 1; move <= this.seats[seat].moveCount; ++move) {
                  Board.drawMeldRotated(this.seats[seat].moves[move], x, 16 + (move - 1) * 31, false, false);
               }
            }
         }
      } else {
         this.drawTable(graphics, true, false);
         this.drawSeats(graphics, true);
         Board.setFaces(this.faces, 15, 20);
         Board.setBodies(this.bodies, 20, 31, 20, 2, 2);

         for(int seat = 0; seat < 4; ++seat) {
            if(seat == 1) {
               for(int move = 1; move <= this.activeSeat.moveCount; ++move) {
                  Board.drawMeld(graphics, this.activeSeat.moves[move], 50 + (move - 1 & 1) * 20 * 4, 242 + (move - 1 >> 1) * 31, false, false);
               }
            } else {
               int x = (byte)(-494403524 >>> (seat << 3) & 255) + 120;

               for(int move = 1; move <= this.seats[seat].moveCount; ++move) {
                  Board.drawMeld(graphics, this.seats[seat].moves[move], x, 16 + (move - 1) * 31, false, false);
               }
            }
         }

      }
   }

   public final void drawDeal(Graphics g) {
      // The soft key skips the deal to row 1 with full hands. It does so only once row
      // is 0 or more, so the reset steps -2 and -1 have already run.
      if(GameCanvas.keyCode == -6 && GameMenu.row >= 0) {
         GameMenu.row = 1;
         Board.handSize = 13;
      }

      if(this.flipped) {
         this.drawTableRotated(g, true, false);
         this.drawSeatsSide(g, true);
      } else {
         this.drawTable(g, true, false);
         this.drawSeats(g, true);
      }

      GameMenu.drawLeftIcon(this.iconBank, 1);
      // row steps the deal: -2 resets the board except in mode 3, -1 resets the round, 0 animates
      // the deal, 1 to 3 redraw with sorted hands, 4 to 9 only count, and 10 starts play in state
      // 32.
      switch(GameMenu.row) {
      case -2:
         if(this.game.menuMode != 3) {
            Board.resetBoard();
         }

         ++GameMenu.row;
         return;
      case -1:
         this.resetRound();
         ++GameMenu.row;
         return;
      case 0:
         // fade cycles through 0 to 7. Each full cycle adds four tiles until frame
         // reaches 3, which is 12 tiles. After that the 13th tile is given once fade passes
         // 2.
         GameMenu.fade++;
         GameMenu.fade &= 7;
         if(GameMenu.frame < 3) {
            if(GameMenu.fade == 0) {
               ++GameMenu.frame;
               Board.handSize = GameMenu.frame * 4;
            }
         } else if(GameMenu.fade > 2) {
            Board.handSize = 13;
            ++GameMenu.row;
         }
         break;
      case 1:
      case 2:
      case 3:
         // Rows 1 to 3 sort seat 1's hand and draw every seat's full row with alternate images,
         // then return before the normal drawing.
         Board.sortHand(this.seats[1].hand);
         ++GameMenu.row;
         if(this.flipped) {
            for(int i = Board.handSize - 1; i >= 0; --i) {
               g.setClip(18, 47, 23, 210);
               GameCanvas.drawSprite(this.sideBodies, -5, 47 + i * 15, 5);
               g.setClip(118, 108, 13, 126);
               GameCanvas.drawSprite(this.stackBack, 118, 108 + i * 8, 5);
               g.setClip(0, 0, 240, 320);
               GameCanvas.drawSprite(this.tileBank.getImage(14 + this.openImages[i]), 47 + this.openY[i] - this.openHeights[i], 12 + this.openX[i], 5);
               GameCanvas.drawSprite(this.tileBank.getImage(14 + this.openImages[i]), 47 + this.openY[i] - this.openHeights[i], 308 - this.openX[i] - this.openWidths[i], 7);
            }
         } else {
            for(int i = Board.handSize - 1; i >= 0; --i) {
               GameCanvas.drawClipped(this.sideBodies, i * 15, 279, 0, 23, 15, 23);
               g.setClip(68, 161, 126, 13);
               g.drawImage(this.stackBack, 68 + i * 8, 135, 20);
               g.setClip(0, 0, 240, 320);
               g.drawImage(this.tileBank.getImage(14 + this.openImages[i]), this.openX[i], 261 - this.openY[i], 20);
               GameCanvas.drawSpriteMirrored(this.tileBank.getImage(14 + this.openImages[i]), 240 - this.openX[i] - this.openWidths[i], 261 - this.openY[i], 20);
            }
         }

         return;
      case 10:
         GameMenu.requestState(32);
         break;
      default:
         ++GameMenu.row;
      }

      // tileCounts holds each seat's hand size for this frame, starting from the shared handSize.
      int dealtRounds = GameMenu.fade >> 1;
      int[] tileCounts = new int[4];

      for(int seat = 0; seat < 4; ++seat) {
         tileCounts[seat] = Board.handSize;
         // Seats whose distance from the dealer is below dealtRounds already hold this cycle's
         // four tiles. For example, with dealer 0 and fade 5, dealtRounds is 2 and seats 0
         // and 1 get +4. The count is capped at 13.
         if(dealtRounds > (seat - Board.dealer & 3)) {
            tileCounts[seat] += 4;
            if(tileCounts[seat] > 13) {
               tileCounts[seat] = 13;
            }
         }
      }

      if(this.flipped) {
         Board.setFaces(this.smallFaces, 12, 14);
         Board.setBodies(this.frontBodies, 16, 25, 15, 2, 2);
         // Seat 1's dealt tiles are shown face up. The other seats show tileCounts backs or hidden
         // tiles, walked from slot 12 down.
         Board.drawCardRowMirror(Board.handCards, tileCounts[1], -1, 47, 199);

         for(int tile = 12; tile >= 0; --tile) {
            if(tileCounts[3] > tile) {
               g.setClip(118, 108, 13, 126);
               GameCanvas.drawSprite(this.stackBack, 92, 108 + tile * 8, 5);
               g.setClip(0, 0, 240, 320);
            }

            if(tileCounts[2] > tile) {
               GameCanvas.drawSprite(this.tileBank.getImage(40 + this.hiddenImages[tile]), 47 + this.hiddenY[tile] - this.hiddenHeights[tile], 12 + this.hiddenX[tile], 5);
            }

            if(tileCounts[0] > tile) {
               GameCanvas.drawSprite(this.tileBank.getImage(40 + this.hiddenImages[tile]), 47 + this.hiddenY[tile] - this.hiddenHeights[tile], 308 - this.hiddenX[tile] - this.hiddenWidths[tile], 7);
            }
         }

         if(GameMenu.row == 0) {
            if(GameMenu.frame < 3) {
               // The piles still waiting are those from (fade + 1) >> 1 to 3. On odd
               // offsets one pile is drawn on its way to seat dealer + dealtRounds.
               for(int pile = GameMenu.fade + 1 >> 1; pile < 4; ++pile) {
                  GameCanvas.drawSprite(this.iconBank.getImage(50), 67, pile * 30 + 100, 5);
               }

               if((GameMenu.fade & 1) == 1) {
                  int seat = Board.dealer + dealtRounds & 3;
                  GameCanvas.drawSprite(this.iconBank.getImage(50), 240 - ((byte)(-132690665 >>> (seat << 3) & 255) + 108) - 30, (byte)(8585340 >>> (seat << 3) & 255) + 145, 5);
               }
            } else {
               GameCanvas.drawSprite(this.iconBank.getImage(50), 67, 145, 5);
            }
         }

      } else {
         Board.setFaces(this.smallFaces, 12, 14);
         Board.setBodies(this.frontBodies, 16, 25, 15, 2, 9);
         Board.drawCardRow(Board.handCards, tileCounts[1], -1, 0, 279);

         for(int tile = 12; tile >= 0; --tile) {
            if(tileCounts[3] > tile) {
               g.setClip(68, 161, 126, 13);
               g.drawImage(this.stackBack, 68 + tile * 8, 161, 20);
               g.setClip(0, 0, 240, 320);
            }

            if(tileCounts[2] > tile) {
               g.drawImage(this.tileBank.getImage(40 + this.hiddenImages[tile]), this.hiddenX[tile], 261 - this.hiddenY[tile], 20);
            }

            if(tileCounts[0] > tile) {
               GameCanvas.drawSpriteMirrored(this.tileBank.getImage(40 + this.hiddenImages[tile]), 240 - this.hiddenX[tile] - this.hiddenWidths[tile], 261 - this.hiddenY[tile], 20);
            }
         }

         if(GameMenu.row == 0) {
            if(GameMenu.frame < 3) {
               for(int pile = GameMenu.fade + 1 >> 1; pile < 4; ++pile) {
                  g.drawImage(this.iconBank.getImage(50), pile * 30 + 60, 195, 20);
               }

               if((GameMenu.fade & 1) == 1) {
                  int seat = Board.dealer + dealtRounds & 3;
                  g.drawImage(this.iconBank.getImage(50), (byte)(11206740 >>> (seat << 3) & 255) + 120, (byte)(-132690665 >>> (seat << 3) & 255) + 160, 17);
               }
            } else {
               g.drawImage(this.iconBank.getImage(50), 120, 195, 17);
            }
         }

      }
   }

   public final void drawRoundEnd(Graphics graphics) {
      // animateSeats(true) passes restart to every computer seat on each frame of this state.
      this.animateSeats(true);
      int seat;
      // Any seat other than the claimer may comment, and chat drops seat 1. The state moves on
      // after 17 frames.
      if((seat = GameCanvas.randomNonNegative() & 3) != Board.winner) {
         this.chat((byte)1, seat);
      }

      this.drawFrame(graphics);
      ++GameMenu.frame;
      if(GameMenu.frame > 16) {
         GameMenu.requestState(44);
      }

   }

   private void drawMessage(Graphics graphics) {
      // age counts draws, and the bubble is hidden after the draw that brings it to 11, so it
      // shows for 11 frames.
      ++this.messageAge;
      if(this.messageAge > 10) {
         this.messageVisible = false;
      }

      int x = this.messageX;
      int y = this.messageY;
      int length = this.message.length();
      int lines = (length + 7 - 1) / 7;
      int height = lines * 18;
      // Corner pieces from icon 112 frame a white box with a black outline. The text inside wraps
      // every 7 characters at 18 px per line.
      graphics.drawImage(this.iconBank.getImage(112), x, y, 20);
      GameCanvas.drawSpriteMirrored(this.iconBank.getImage(112), x + this.messageWidth, y, 24);
      y += 3;
      graphics.setColor(0);
      graphics.drawRect(x, y, this.messageWidth - 1, height);
      graphics.setColor(16777215);
      graphics.fillRect(x + 1, y, this.messageWidth - 2, height);
      GameCanvas.drawFullRotated(this.iconBank.getImage(112), x, y + height, 20);
      GameCanvas.drawSprite(this.iconBank.getImage(112), x + this.messageWidth - 80, y + height, 3);
      graphics.setColor(0);

      for(int start = 0; start < length; start += 7) {
         if(start + 7 > length) {
            graphics.drawSubstring(this.message, start, length - start, x + 5, y, 20);
         } else {
            graphics.drawSubstring(this.message, start, 7, x + 5, y, 20);
         }

         y += 18;
      }

      // The tail's drawSprite mode comes from nibble messageSeat of 25088.
      GameCanvas.drawSprite(this.iconBank.getImage(111), this.anchorX, this.anchorY, 25088 >> this.messageSeat * 4 & 15);
   }

   public final void readLayout(DataInputStream stream) throws Exception {
      this.hiddenImages = new byte[13];
      this.hiddenX = new byte[13];
      this.hiddenY = new byte[13];
      this.hiddenWidths = new byte[13];
      this.hiddenHeights = new byte[13];
      this.openImages = new byte[13];
      this.openX = new byte[13];
      this.openY = new byte[13];
      this.openWidths = new byte[13];
      this.openHeights = new byte[13];
      // Tables are read in pairs, hidden then open, for images, x, y, widths and heights, followed
      // by the two hand side tables: 12 tables of 13 bytes, 156 bytes in all. readFully throws if
      // the stream ends early, and the tables after that point stay unread.
      stream.readFully(this.hiddenImages);
      stream.readFully(this.openImages);
      stream.readFully(this.hiddenX);
      stream.readFully(this.openX);
      stream.readFully(this.hiddenY);
      stream.readFully(this.openY);
      stream.readFully(this.hiddenWidths);
      stream.readFully(this.openWidths);
      stream.readFully(this.hiddenHeights);
      stream.readFully(this.openHeights);
      this.handSides = new byte[13];
      this.handSideY = new byte[13];
      stream.readFully(this.handSides);
      stream.readFully(this.handSideY);
   }

}
