/*
 * Holds the game's shared static state and helpers: a triangle of three vertices with its ordering
 * and edge data, the sprite layer and obstacle list filled from level data, and three MIDI players
 * for music, background and effects. Sprites get a depth key with the row in the high 16 bits and
 * x below it, so the layer can order them. initTriangle must run before computeEdges or
 * swapTriangle, and loadSprites needs layer assigned. Audio methods that create or start players
 * act only when soundOn is set, except startSfx; media errors are swallowed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCore {
  public static boolean paused=false;
  public static boolean running=true;
  private static boolean initialized = false;
  public static TileMap game;
  public static Vertex[] triangle;
  /**
   * Maps each logical position to the triangle slot last used for it; starts as the identity and
   * is rewritten by swapTriangle.
   */
  private static int[] order=new int[]{
    0,
    1,
    2
  };
  public static Vertex current;
  public static Vertex[] sorted;
  public static AnimatedSprite[] checkpoints;
  public static Vertex first;
  public static Vertex second;
  public static Vertex[] pending;
  public static SpriteLayer layer;
  private static Player bgmPlayer;
  public static Player musicPlayer;
  public static Player sfxPlayer;
  public static int obstacleCount;
  /**
   * Fixed capacity of 150; obstacleCount is the number of filled slots.
   */
  public static Sprite[] obstacles=new Sprite[150];
  public static boolean musicOn;
  public static boolean soundOn;
  public static boolean savedSoundOn;
  public static boolean flag;
  public static long lastTime;
  public static int level;
  public static int index=0;
  public static int[] points;

  /**
   * Example: sprite.y 100, y 6 and x 40 give (202 << 16) + 41 = 13238313; the row dominates and x
   * only breaks ties.
   */
  public static void placeSprite(AnimatedSprite sprite, int x, int y) {
    int depthY = sprite.y + y + 96;
    int depthX = x + 1;
    sprite.depth = (depthY << 16) + depthX;
  }

  public static void computeEdges() {
    // Flags are cleared first, so a vertex keeps hasEdge only if some pair qualifies in this pass.
    triangle[0].hasEdge = false;
    triangle[1].hasEdge = false;
    triangle[2].hasEdge = false;
    // Pairs are 0-1, 1-2 and 2-0. A vertex in two qualifying pairs keeps the values of the later
    // pair, so vertex 1 keeps pair 1-2 and vertex 0 keeps pair 2-0.
    for (int i = 0; i < 3; i++) {
      Vertex vertex1 = triangle[i];
      Vertex vertex2 = triangle[(i + 1) % 3];
      int dx = vertex2.getX() - vertex1.getX();
      int dxAbs = Math.abs(dx);
      if (dxAbs < 8) {
        int dy = vertex2.getY() - vertex1.getY();
        int dyAbs = Math.abs(dy);
        // A pair qualifies only when both offsets are under 8 and the vertices are not at the same
        // point.
        if (dxAbs != 0 || dyAbs != 0) {
          if (dyAbs < 8) {
            // Calculate the angle from vertex1 to vertex2
            int startAngle = vertex1.getFacing();
            int endAngle = vertex2.getFacing();
            int directAngle = Vertex.angleOf(dx, dy);

            // Calculate reverse direction (opposite angle)
            int reverseAngle = (directAngle + 8) % 16;

            // Calculate edge lengths
            int forwardEdgeLength = GraphicsUtil.wrappedDelta(startAngle, endAngle, 16);
            // Each end gets the mirrored facing difference, and its own angle is measured against
            // its direction toward the other vertex.
            int reverseEdgeLength = -forwardEdgeLength;

            int forwardEdgeAngle = GraphicsUtil.wrappedDelta(startAngle, directAngle, 16);
            int reverseEdgeAngle = GraphicsUtil.wrappedDelta(endAngle, reverseAngle, 16);

            vertex1.hasEdge = true;
            vertex1.edgeLength = forwardEdgeLength;
            vertex1.edgeAngle = forwardEdgeAngle;

            vertex2.hasEdge = true;
            vertex2.edgeLength = reverseEdgeLength;
            vertex2.edgeAngle = reverseEdgeAngle;
          }
        }
      }
    }
  }

  /**
   * Clearing the field lets the next startMusic build a new player; any exception from stop or
   * close is ignored.
   */
  public static void stopMusic() {
    if (musicPlayer!=null)
      try {
        musicPlayer.stop();
        musicPlayer.close();
        musicPlayer = null;
        System.gc();
      } catch (Exception e) {
      }
  }

  public static void stopSfx() {
    if (sfxPlayer != null) {
      try {
        sfxPlayer.stop();
        sfxPlayer.close();
        sfxPlayer = null;
        System.gc();
      } catch (MediaException ex) {
      }
    }
  }

  public void loadSprites(int[] data, int columns, int rows, boolean scaled, boolean withObstacles) {
    int entryCount = data.length / 3;

    // each entry takes three values: type, x, y
    for (int line = 0; line < (entryCount * 3); line += 3) {
      int type = data[line];
      if (type >= 0) {
        if (type >= 64) {
          type -= 64;
        }
      } else {
        type += 128;
      }
      // Listed types create no sprite; every other type uses image 25 + type at its full size.
      switch (type) {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 1:
        case 9:
        case 10:
          break;

        default:
          Image image = GameScreen2.images[25 + type];
          AnimatedSprite sprite = new AnimatedSprite(image, image.getWidth(), image.getHeight());
          if (scaled) {
            // Scaled coordinates are halved with integer division, so 101 becomes 50.
            sprite.setPosition((data[line + 1] * 32) / 64, (data[line + 2] * 32) / 64);
          } else {
            sprite.setPosition(data[line + 1], data[line + 2]);
          }

          int depthOffset = -1;
          // depthOffset feeds placeSprite as the vertical depth bias; -1 stays for types not listed
          // here.
          if (withObstacles) {
            boolean isObstacle = false;
            switch (type) {
              case 0:
                sprite.slot = 1;
                depthOffset = 6;
                isObstacle = true;
                break;
              case 1:
                sprite.slot = 8;
                depthOffset = 10;
                isObstacle = true;
                break;
              case 8:
              case 9:
              case 2:
              case 3:
                depthOffset = 0;
                break;
              case 4:
                sprite.slot = 2;
                depthOffset = sprite.height - 1;
                isObstacle = true;
                break;
              case 5:
                sprite.slot = 3;
                depthOffset = 11;
                isObstacle = true;
                break;
              case 6:
                sprite.slot = 4;
                depthOffset = 11;
                isObstacle = true;
                break;
              case 7:
              case 10:
                depthOffset = sprite.height;
                break;
            }
            if (isObstacle) {
              // obstacles holds 150 entries and obstacleCount is never reset here, so repeated loads
              // will overflow it.
              GameCore.obstacles[obstacleCount++] = sprite;
            }
          }
          // The sprite's own x is the tie-breaker, and depthOffset pushes the row used for
          // ordering, so a larger offset gives a larger depth key.
          placeSprite(sprite, sprite.x, depthOffset);

          layer.add(sprite);
          break;
      }
    }
  }

  public static void initTriangle(int dustKind0, int dustKind1, int dustKind2) {
    // Only the first call builds the vertices; later calls ignore their arguments and keep the
    // existing triangle.
    if (!initialized) {
      initialized = true;
      triangle = new Vertex[3];
      triangle[0] = new Vertex(0, dustKind0);
      triangle[1] = new Vertex(1, dustKind1);
      triangle[2] = new Vertex(2, dustKind2);

      pending = new Vertex[3];
      sorted = new Vertex[3];
      // These hold vertex objects, not slots, so later swapTriangle calls don't change what they
      // refer to.
      first = triangle[0];
      second = triangle[1];
      current = triangle[2];
    }
  }

  public static void startMusic(String path) {
    if (soundOn) {
      if (musicPlayer == null) {
        try {
          // The lookup goes through String's class, so a path that starts with a slash is read
          // from the root of the application's resources.
          InputStream inputStream = path.getClass().getResourceAsStream(path);
          // The player is prepared and set to loop forever but not started; resumeMusic starts it.
          musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
          musicPlayer.realize();
          musicPlayer.prefetch();
          musicPlayer.setLoopCount(-1);
          inputStream.close();
        } catch (IOException ex) {
        } catch (MediaException ex) {
        }
      }
    }
  }

  public static void startSfx(String path) {
    try {
      InputStream inputStream = path.getClass().getResourceAsStream(path);
      // Replaces sfxPlayer whether or not soundOn is set; it plays once when playSfx starts it.
      sfxPlayer = Manager.createPlayer(inputStream, "audio/midi");
      sfxPlayer.realize();
      sfxPlayer.prefetch();
      sfxPlayer.setLoopCount(1);
      inputStream.close();
    } catch (IOException ex) {

    } catch (MediaException ex) {
    }
  }

  /**
   * a, b and c must be distinct values from 0 to 2, since a repeat puts one vertex in two slots
   * and loses another. Example from the identity order: (2, 0, 1) makes the triangle [old 2, old
   * 0, old 1] and order [1, 2, 0].
   */
  public static void swapTriangle(int a, int b, int c) {
    Vertex vertexA = triangle[order[a]];
    Vertex vertexB = triangle[order[b]];
    Vertex vertexC = triangle[order[c]];

    order[a] = 0;
    order[b] = 1;
    order[c] = 2;

    triangle[0] = vertexA;
    triangle[1] = vertexB;
    triangle[2] = vertexC;
  }

  /**
   * Acts only on a player already made by startMusic; does nothing when none exists.
   */
  public static void resumeMusic() {
    if (soundOn) {
      if (musicPlayer != null) {
        try {
          musicPlayer.start();
        } catch (MediaException ex) {
        }
      }
    }
  }

  public static void playBackground(String path) {
    if (soundOn) {
      if (bgmPlayer == null) {
        try {
          InputStream inputStream = path.getClass().getResourceAsStream(path);
          // Unlike startMusic, this player starts at once and loops until stopBackground.
          bgmPlayer = Manager.createPlayer(inputStream, "audio/midi");
          bgmPlayer.realize();
          bgmPlayer.prefetch();
          bgmPlayer.setLoopCount(-1);
          bgmPlayer.start();
        } catch (IOException ex) {
        } catch (MediaException ex) {
        }
      }
    }
  }

  public static void playSfx() {
    if (soundOn) {
      if (sfxPlayer != null) {
        try {
          sfxPlayer.start();
        } catch (MediaException ex) {
        } catch (IllegalStateException | SecurityException ex) {
        }
      }
    }
  }

  /**
   * Closing and clearing the field lets the next playBackground build a fresh player.
   */
  public static void stopBackground() {
    if (bgmPlayer != null) {
      try {
        bgmPlayer.stop();
        bgmPlayer.close();
        bgmPlayer = null;
        System.gc();
      } catch (MediaException ex) {
      }
    }
  }

  /**
   * Sorts the vertex sprite by its target row, lowered by 3 or 4 tiles of 32 pixels depending on
   * airborne; negative keys are clamped to 0.
   */
  public static void layoutObject(Vertex vtx) {
    Sprite sprite = vtx.sprite;
    int extraLowered = (vtx.airborne ? 4 : 3);
    // Example: targetY 100 while airborne gives (100 + 128) << 16 = 14942208; on the ground, a
    // targetY below -96 makes the key negative, and it clamps to 0.
    int depth = (vtx.targetY + (extraLowered * 32)) << 16;
    sprite.depth = Math.max(0, depth);
  }
}
