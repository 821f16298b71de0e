/*
 * Loads game assets from resource paths into static fields that the rest of the game reads. Sprite
 * bundles become Actor objects. Packed images are rebuilt into complete PNG byte arrays and
 * decoded. A per-stage object table is parsed by loadObjectTable and turned into Actor slots by
 * initObjects, which needs that table to be loaded first. Glyph tables are loaded, and MIDI music
 * runs through one shared Player. releaseObjects and unloadTransient clear what the loaders
 * filled, and three filters build recoloured copies of an image.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Resource loader that reads .hy bundles, .p packed images,
 * .png images, and manages all sprite/object loading.
 */
public final class ResourceLoader {

   /**
    * Five image slots; loadUiImages fills indices 1 and 2.
    */
   public static GameImage[] images = new GameImage[5];
   /**
    * Actor per object-table entry: entries flagged with bit 0x10 in blob byte 1 take slots from 0
    * upward, the others from 4 upward; unloadTransient clears slots 4 and up, releaseObjects also
    * 0 to 3.
    */
   public static Actor[] objects;
   public static int objectCount = 0;
   /**
    * Slot in objects for each object-table entry, replaced at the end of initObjects by the array
    * MathUtils.sortByDepth returns.
    */
   public static int[] objectIndex;
   /**
    * Glyph bitmap bytes and length-prefixed rows of shorts, both filled by loadGlyphs.
    */
   public static byte[] glyphBitmaps;
   public static short[][] glyphLabels;
   /**
    * Per-entry type, two shorts and parameter bytes from the stage's object table, filled by
    * loadObjectTable and cleared by unloadTransient.
    */
   public static byte[] objectTypes;
   public static short[][] objectBounds;
   public static byte[][] objectBlobs;
   public static Actor[] spriteArray;

   public static GameImage imageYes;
   public static GameImage imageNo;
   public static GameImage spareImage;
   public static GameImage imageC;
   public static GameImage imageD;
   public static GameImage imageMon;
   public static GameImage imageA;
   public static Actor balloonSprite;
   public static Actor extraSprite;
   public static Actor markerSprite;
   public static Actor sidekickSprite;
   public static Actor reserveSprite;
   public static Actor backupSprite;
   public static GameImage imageE;
   public static GameImage backupImage;

   private static int pngSignatureHigh = 0x89504e47; // \x89PNG
   private static int pngSignatureLow = 13 << 24 | 10 << 16 | 26 << 8 | 10; // \r\n\x1a\n
   private static int ihdrTag = 73 << 24 | 72 << 16 | 68 << 8 | 82; // IHDR

   /**
    * Stream used while a packed image is being read; it is closed and set back to null after a
    * successful decode.
    */
   public static DataInputStream pngDataStream = null;
   /**
    * Lookup table for crc32, built on its first call; crcTableReady switches from 0 to 1 once it
    * is filled.
    */
   private static long[] crcTable = new long[256];
   private static int crcTableReady = 0;

   /**
    * Last requested music track. musicMode 0 means music off, and any other mode sets the volume
    * to musicMode times 12.
    */
   public static byte musicTrack = 1;
   public static byte musicMode = 0;
   /**
    * Single shared player; it is non-null only while a track is loaded.
    */
   public static Player player = null;

   // ---------------------------------------------------------------
   //  Load a sprite bundle (.hy) together with its packed image
   // ---------------------------------------------------------------
   public static Actor loadBundle(int bundleId) {
      // Any exception while reading returns null, so callers get null for a missing or truncated
      // bundle.
      try {
         int frameCount, groupCount, listCount;
         int trueCount;
         int i, j, k;

         String path = "/n/" + bundleId + ".hy";
         DataInputStream ds = new DataInputStream(MIDPHelper.h(path));

         // Table of 4-byte rows
         frameCount = ds.readUnsignedByte();
         // The count is an unsigned byte from 0 to 255, and each frame is exactly four signed
         // bytes.
         byte[][] animFrames = new byte[frameCount][4];
         for (i = 0; i < frameCount; i++)
            for (j = 0; j < 4; j++)
               animFrames[i][j] = ds.readByte();

         // Groups of 4-byte rows
         groupCount = ds.readUnsignedByte();
         byte[][][] directionTbl = new byte[groupCount][][];
         for (i = 0; i < groupCount; i++) {
            // Each group carries its own row count, so groups can differ in length.
            trueCount = ds.readUnsignedByte();
            directionTbl[i] = new byte[trueCount][4];
            for (j = 0; j < trueCount; j++)
               for (k = 0; k < 4; k++)
                  directionTbl[i][j][k] = ds.readByte();
         }

         // Run-length encoded rows: repeat counts first, values second
         listCount = ds.readUnsignedByte();
         byte[][] collisionData = new byte[listCount][];
         for (i = 0; i < listCount; i++) {
            // The row has trueCount bytes: the first half are run lengths and the second half the
            // values they repeat. For bytes {2, 3, 7, 9}, totalLen is 5 and the result is {7, 7,
            // 9, 9, 9}. With an odd count the last byte is read but not used.
            trueCount = ds.readUnsignedByte();
            byte[] raw = new byte[trueCount];
            int totalLen = 0;
            for (j = 0; j < trueCount; j++) {
               raw[j] = ds.readByte();
               if (j < trueCount >> 1)
                  totalLen += raw[j];
            }
            collisionData[i] = new byte[totalLen];
            int pos = 0;
            for (int n = 0; n < trueCount >> 1; n++) {
               int count = 0;
               while (count < raw[n]) {
                  collisionData[i][pos] = raw[(trueCount >> 1) + n];
                  count++;
                  pos++;
               }
            }
         }

         // The image is read from the same /n/ folder under the bundle id with a .p suffix; the
         // Actor is built even when that load returns null.
         GameImage image = loadPackedImage("/n/" + bundleId);
         Actor result = new Actor(image, animFrames, directionTbl, collisionData);

         ds.close();
         System.gc();
         return result;

      } catch (Exception e) {
         return null;
      }
   }

   // ---------------------------------------------------------------
   //  CRC-32 computation (for the rebuilt PNG's IHDR chunk)
   // ---------------------------------------------------------------
   private static long crc32(byte[] data, int length) {
      int i, j;
      // Reflected form of the standard CRC-32 polynomial used by PNG chunk checksums.
      long polynomial = 0xEDB88320L;
      long checksum;

      if (crcTableReady == 0) {
         for (i = 0; i < 256; i++) {
            checksum = i;
            for (j = 0; j < 8; j++) {
               if ((1 & checksum) != 0)
                  checksum = polynomial ^ (checksum >> 1);
               else
                  checksum >>= 1;
            }
            crcTable[i] = checksum;
         }
         crcTableReady = 1;
      }

      // The register starts with all 32 bits set and is inverted at the end, as CRC-32 requires.
      checksum = 0xFFFFFFFFL;
      for (i = 0; i < length; i++) {
         // data[i] is a signed byte, but masking with 0xFF after the XOR keeps only the low eight
         // bits, so negative bytes still index 0 to 255.
         int index = (int)(checksum ^ data[i]) & 0xFF;
         checksum = (checksum >> 8) ^ crcTable[index];
      }
      return (checksum ^ 0xFFFFFFFFL);
   }

   /**
    * Multiplies each colour channel by its own luma weight (0.299 red, 0.587 green, 0.114 blue)
    * without summing them, which darkens rather than greys. White 0xFFFFFFFF becomes 0xFF4C951D,
    * and alpha is kept.
    */
   public static GameImage weightChannels(GameImage source) {
      int width = source.getWidth();
      // The bottom 160 rows are left out, so the returned image is 160 rows shorter than the
      // source.
      int height = source.getHeight() - 160;
      int[] pixelArray = getPixels(source);

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int index = y * width + x;
            int pixel = pixelArray[index];
            pixelArray[index] = (int)(0.114D * (pixel & 255))
                  | ((-16777216 & pixel) >> 24 << 24
                  | (int)(0.299D * ((16711680 & pixel) >> 16)) << 16
                  | (int)(0.587D * ((65280 & pixel) >> 8)) << 8);
         }
      }

      return GameImage.createRGBImage(pixelArray, width, height, true);
   }

   public static void playMusic(byte track) {
      // Track 2 picks a track from the stage: stages 0 and 1 give 0, the stages listed further
      // down give 2, and every other stage gives 1.
      if(track == 2) {
         switch(GameScreen.stage) {
         case 0:
         case 1:
            track = 0;
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 9:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 24:
         case 25:
         case 26:
         case 27:
         case 31:
         case 32:
         case 33:
         default:
            track = 1;
            break;
         case 7:
         case 8:
         case 10:
         case 22:
         case 23:
         case 28:
         case 29:
         case 30:
         case 34:
         case 35:
         case 36:
         case 37:
            track = 2;
         }
      }

      // Track -1 changes nothing. Mode 0 stops and releases the player.
      if(track != -1) {
         musicTrack = track;
         if(musicMode == 0) {
            stopMusic();
         } else {
            // A player is created only when none exists. While one exists, a new track updates
            // only musicTrack and the volume, and the running player keeps going.
            if(player == null) {
               try {
                  String path = "/u/" + track + ".hy";
                  // The track file at /u/<track>.hy is a length-prefixed byte block read by
                  // readBytes and played as MIDI. A missing file makes the stream constructor
                  // throw, which the empty catch swallows.
                  InputStream in = new ByteArrayInputStream(readBytes(path));
                  player = Manager.createPlayer(in, "audio/midi");
                  player.ar();
                  player.as();
                  // Loop count -1 repeats the track without end.
                  player.setLoopCount(-1);
                  setVolume(musicMode * 12);
                  player.start();
                  in.close();
               } catch (Exception e) {
                  ;
               }
            }

            // Every mode reaches the default branch, so the volume is set on every call with music
            // on.
            switch(musicMode) {
            case 1:
            default:
               setVolume(musicMode * 12);
            }
         }
      }

   }

   private static void setVolume(int level) {
      try {
         if(player != null) {
            // Does nothing when there is no player or it offers no VolumeControl; exceptions are
            // ignored, and the level is applied unmuted.
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if(control != null) {
               control.setLevel(level);
               control.setMute(false);
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Balloon and marker sprites load once and survive map changes. The sidekick exists only at
    * progress 9, which also copies the first 100 bag rows into reserve.
    */
   private static void loadSharedSprites() {
      if(balloonSprite == null) {
         balloonSprite = loadBundle(4);
      }

      if (markerSprite == null) {
         markerSprite = loadBundle(6);
      }

      if (GameScreen.stage == 9) {
         sidekickSprite = loadBundle(206);
         // The sidekick is loaded fresh on every call at stage 9, activated and placed.
         sidekickSprite.setActive(true);
         sidekickSprite.place(210, 2019, (byte) 0);
         GameScreen.sidekickReady = true;

         for (int i = 0; i < 100; ++i) {
            // Each row copies bagItems[i].length entries, so each reserveItems row must be at
            // least that long.
            System.arraycopy(GameState.bagItems[i], 0, GameState.reserveItems[i], 0, GameState.bagItems[i].length);
         }
      } else {
         sidekickSprite = null;
         GameScreen.sidekickReady = false;
      }

      // Both shared sprites start inactive after every call.
      balloonSprite.setActive(false);
      markerSprite.setActive(false);
   }

   private static void stopMusic() {
      if(player != null) {
         try {
            // stop runs only in state 400; close follows in every case, and clearing the field
            // lets the next playMusic build a new player.
            if(player.getState() == 400) {
               player.stop();
            }

            player.close();
            player = null;
         } catch (MediaException e) {
            ;
         }
      }

   }

   public static GameImage toGrayscale(GameImage source) {
      int width = source.getWidth();
      int height = source.getHeight() - 160;
      int[] pixelArray = getPixels(source);

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int index = y * width + x;
            int pixel = pixelArray[index];
            int gray = (int)(((65280 & pixel) >> 8) * 0.587D + 0.299D * ((16711680 & pixel) >> 16) + 0.114D * (pixel & 255));
            pixelArray[index] = gray | ((-16777216 & pixel) >> 24 << 24 | gray << 16 | gray << 8);
         }
      }

      return GameImage.createRGBImage(pixelArray, width, height, true);
   }

   public static GameImage invertImage(GameImage source) {
      int width = source.getWidth();
      int height = source.getHeight() - 160;
      int[] pixelArray = getPixels(source);

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int index = y * width + x;
            int pixel = pixelArray[index];
            pixelArray[index] = 255 - (pixel & 255) | ((-16777216 & pixel) >> 24 << 24
                  | 255 - ((16711680 & pixel) >> 16) << 16 | 255 - ((65280 & pixel) >> 8) << 8);
         }
      }

      return GameImage.createRGBImage(pixelArray, width, height, true);
   }

   public static void loadUiImages() {
      imageYes = loadPackedImage("/u/y");
      imageNo   = loadPackedImage("/u/n");
      imageC    = loadPackedImage("/u/c");
      imageD    = loadPackedImage("/u/d");
      imageE    = loadPackedImage("/u/e");
      imageMon  = loadPackedImage("/u/mon");
      imageA    = loadPackedImage("/u/a");
      ResourceLoader.images[1] = loadPackedImage("/f/n1");
      ResourceLoader.images[2] = loadPackedImage("/u/n2");
      MenuScreen.menuSheet = loadPng("/u/1");
      MenuScreen.frameSheet = loadPng("/u/2");
      MenuScreen.arrowSheet = loadPng("/u/3");
      MenuScreen.menuIconSheet = loadPng("/u/4");
   }

   /**
    * Reads ARGB values for the top height minus 160 rows, one row of width values after another.
    */
   private static int[] getPixels(GameImage source) {
      int width = source.getWidth();
      int height = source.getHeight() - 160;
      int[] pixelArray = new int[width * height];
      source.getRGB(pixelArray, 0, width, 0, 0, width, height);
      return pixelArray;
   }

   /**
    * Writes value big-endian, so 13 becomes 00 00 00 0D.
    */
   private static void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)(value >>> 24 & 255);
      buffer[offset + 1] = (byte)(value >>> 16 & 255);
      buffer[offset + 2] = (byte)(value >>> 8 & 255);
      buffer[offset + 3] = (byte)(value >>> 0 & 255);
   }

   public static void loadObjectTable() {
      try {
         int entryCount;
         // The stage number selects the file. The first three bytes give the map id and two sheet
         // names built from a number plus a suffix, for example byte 3 giving "3m".
         String path = "/w/" + GameScreen.stage + ".hy";
         DataInputStream ds = new DataInputStream(MIDPHelper.h(path));

         TileMap.mapId = ds.readByte();
         TileMap.baseSheetName = ds.readByte() + "m";
         TileMap.topSheetName = ds.readByte() + "c";
         System.out.println(TileMap.mapId + "  ----  " + TileMap.baseSheetName + "  ===  " + TileMap.topSheetName);

         // Object entries: type, two shorts and a byte blob
         entryCount = ds.readUnsignedByte();
         objectTypes = new byte[entryCount];
         objectBounds = new short[entryCount][2];
         objectBlobs = new byte[entryCount][];

         for (int i = 0; i < entryCount; i++) {
            objectTypes[i] = ds.readByte();
            objectBounds[i][0] = ds.readShort();
            objectBounds[i][1] = ds.readShort();

            // The parameter length is a signed byte, so blobs hold at most 127 bytes.
            int paramLen = ds.readByte();
            objectBlobs[i] = new byte[paramLen];
            for (int j = 0; j < paramLen; j++) {
               objectBlobs[i][j] = ds.readByte();
            }
         }

         ds.close();
         System.gc();
      } catch (IOException ioe) {
         // ignore
      }
   }

   public static void initObjects() {
      int spriteIndex = 4;
      int objIndex = 0;
      // Needs loadObjectTable first, since objectTypes must be non-null.
      objectCount = objectTypes.length;
      System.out.println("object_length=" + objectCount);
      objects = new Actor[objectCount];
      objectIndex = new int[objectCount];

      for (int i = 0; i < objectCount; i++) {
         // Blob byte 1 must exist. Entries with bit 0x10 set take slots 0, 1, 2 and so on and are
         // made inactive; the others take 4, 5 and so on. Flags set, clear, set give slots 0, 4,
         // 1.
         if ((MathUtils.unsignedByte(objectBlobs[i][1]) & 0x10) != 0) {
            objectIndex[i] = objIndex;
            if (objects[objIndex] == null) {
               loadObjectInstance(objIndex, i);
               objects[objIndex].configure(objectBounds[i], objectBlobs[i]);
            }
            objects[objIndex].setActive(false);
            objIndex++;
         } else {
            objectIndex[i] = spriteIndex;
            loadObjectInstance(spriteIndex, i);
            objects[spriteIndex].configure(objectBounds[i], objectBlobs[i]);
            spriteIndex++;
         }
      }

      // Shared sprites come after the table objects, and objectIndex is reordered last.
      loadSharedSprites();
      objectIndex = MathUtils.sortByDepth(objectIndex);
   }

   public static void loadMap() {
      TileMap.loadMap();
   }

   // ---------------------------------------------------------------
   //  Load (or clone) a sprite object into the objects[] array
   // ---------------------------------------------------------------
   private static void loadObjectInstance(int slot, int index) {
      // Searches backward for the nearest earlier entry of the same type and copies its Actor
      // instead of reloading the bundle. For types {5, 7, 5}, entry 2 copies entry 0. This works
      // because initObjects records objectIndex[k] before loading entry k.
      if (index > 0) {
         for (int k = index - 1; k >= 0; k--) {
            if (objectTypes[index] == objectTypes[k]) {
               objects[slot] = Actor.copyOf(objects[objectIndex[k]]);
               return;
            }
         }
      }
      // The type byte doubles as the bundle id.
      objects[slot] = loadBundle(objectTypes[index]);
   }

   public static void loadStageScript() {
      ScriptPlayer.loadStageScript();
   }

   /**
    * Full teardown: the transient slots first, then slots 0 to 3 and the sprites loadSharedSprites
    * keeps.
    */
   public static void releaseObjects() {
      unloadTransient();
      if (objects != null) {
         for (int i = 0; i < 4; i++) {
            objects[i] = null;
         }
         balloonSprite = null;
         extraSprite = null;
         markerSprite = null;
      }
      TileMap.releaseBuffer();
      // Any battle in progress releases its resources and is dropped.
      if (GameScreen.battle != null) {
         GameScreen.battle.releaseResources();
         GameScreen.battle = null;
      }
      GameState.clearTables();
   }

   public static void unloadTransient() {
      if (objects != null) {
         for (int i = 4; i < objectCount; i++) {
            objects[i] = null;
         }
      }
      // With the table arrays cleared, initObjects cannot run again until loadObjectTable reloads
      // them.
      objectTypes = null;
      objectBounds = null;
      objectBlobs = null;
      System.gc();
      ScriptPlayer.unload();
      TileMap.releaseMap();
   }

   public static void loadGlyphs() {
      try {
         int i;
         int j;
         String path = "/d/zk.hy";
         DataInputStream ds = new DataInputStream(MIDPHelper.h(path));

         // The glyph file starts with an int byte count for the bitmaps, then a short count of
         // label rows, each a length-prefixed run of shorts.
         int dataLen = ds.readInt();
         glyphBitmaps = new byte[dataLen];
         for (i = 0; i < dataLen; i++)
            glyphBitmaps[i] = ds.readByte();

         short labelCount = ds.readShort();
         glyphLabels = new short[labelCount][];
         for (i = 0; i < labelCount; i++) {
            short labelLength = ds.readShort();
            glyphLabels[i] = new short[labelLength];
            for (j = 0; j < labelLength; j++)
               glyphLabels[i][j] = ds.readShort();
         }

         ds.close();
         System.gc();
      } catch (Exception e) {
         // Read errors are ignored, leaving whatever was filled so far.
         ;
      }

   }

   public static void stopAudioIfPlaying() {
      // Music is stopped only when it is switched on.
      if(musicMode != 0) {
         stopMusic();
      }

   }

   // ---------------------------------------------------------------
   //  Load a .png image; null on failure
   // ---------------------------------------------------------------
   public static GameImage loadPng(String name) {
      GameImage image = null;
      try {
         image = GameImage.createImage(name + ".png");
      } catch (Exception e) {
         // ignore
      }
      return image;
   }

   public static GameImage loadPackedImage(String name) {
      int lengthHigh, storedLength, pngLength;
      GameImage result;
      byte[] pngData;
      byte[] pngHeader;

      try {
         // The .p file holds a four-byte big-endian length, then short width, short height and a
         // palette-count byte, then the bytes that follow the PLTE chunk header in the rebuilt
         // PNG.
         InputStream newInputStream = MIDPHelper.h(name + ".p");
         pngDataStream = new DataInputStream(newInputStream);

         // 4-byte big-endian data length
         pngHeader = new byte[4];
         pngDataStream.read(pngHeader);
         // Each byte is signed, so the masks stop sign extension; bytes 00 00 01 2C give 300.
         lengthHigh = pngHeader[0] << 24 & 0xff000000
                   | pngHeader[1] << 16 & 0xff0000
                   | pngHeader[2] << 8 & 0xff00;
         storedLength = lengthHigh | 0xff & pngHeader[3];

         // Image width, height and palette entry count
         int pngWidth = pngDataStream.readShort();
         int pngHeight = pngDataStream.readShort();
         // Palette count is read unsigned, from 0 to 255.
         int paletteCount = 0xff & pngDataStream.readByte();

         // PNG layout: signature(8) + IHDR(25) + PLTE head(8) + stream data + IEND(12)
         pngLength = storedLength + 48;
         pngData = new byte[pngLength];
         // Everything from the palette bytes up to the start of IEND is copied from the file
         // unchanged.
         pngDataStream.read(pngData, 41, pngLength - 41 - 12);

         // Write PNG file signature
         writeInt(pngData, 0, pngSignatureHigh);
         writeInt(pngData, 4, pngSignatureLow);

         // IHDR chunk
         writeInt(pngData, 8, 13);                  // IHDR length
         writeInt(pngData, 12, ihdrTag);            // "IHDR"
         writeInt(pngData, 16, pngWidth);
         writeInt(pngData, 20, pngHeight);
         pngData[24] = 8;                           // bit depth
         // color type 3, compression, filter, interlace 0
         writeInt(pngData, 25, 50331648);           // 0x03000000

         // CRC of IHDR type and data
         pngHeader = buildPngHeader(pngWidth, pngHeight);
         int ihdrCrc = (int) crc32(pngHeader, pngHeader.length);
         writeInt(pngData, 29, ihdrCrc);

         // PLTE chunk header
         writeInt(pngData, 33, paletteCount * 3);   // palette length
         writeInt(pngData, 37, 1347179589);         // "PLTE"

         // IEND chunk
         writeInt(pngData, pngLength - 12, 0);      // chunk length
         writeInt(pngData, pngLength - 8, 1229278788); // "IEND"
         writeInt(pngData, pngLength - 4, -1371381630); // CRC

         // Any failure in reading, building or decoding returns null.
         result = GameImage.decodeImage(pngData, 0, pngLength);

         pngDataStream.close();
         pngDataStream = null;

      } catch (Exception e) {
         result = null;
      }
      return result;
   }

   // ---------------------------------------------------------------
   //  Helper: read length-prefixed byte array from resource path
   // ---------------------------------------------------------------
   private static byte[] readBytes(String path) {
      byte[] buf = null;
      try {
         InputStream in = MIDPHelper.h(path);
         // The length is a big-endian int read byte by byte, so bytes 00 00 10 00 give 4096.
         int len = (in.read() & 0xFF) << 24
                 | (in.read() & 0xFF) << 16
                 | (in.read() & 0xFF) << 8
                 | (in.read() & 0xFF);
         buf = new byte[len];
         in.read(buf, 0, len);
         in.close();
         System.gc();
      } catch (Exception e) {
         // ignore
      }
      // null when an exception happens before the buffer is allocated; otherwise the allocated
      // buffer.
      return buf;
   }

   // ---------------------------------------------------------------
   //  Helper: IHDR type and data, the bytes covered by the IHDR CRC
   // ---------------------------------------------------------------
   private static byte[] buildPngHeader(int width, int height) {
      // 17 bytes: the four-byte chunk type followed by the 13 IHDR data bytes, laid out as in
      // loadPackedImage.
      byte[] ihdr = new byte[17];
      writeInt(ihdr, 0, ihdrTag);      // "IHDR"
      writeInt(ihdr, 4, width);
      writeInt(ihdr, 8, height);
      ihdr[12] = 8;                    // bit depth
      writeInt(ihdr, 13, 50331648);    // color type 3, compression, filter, interlace 0
      return ihdr;
   }
}
