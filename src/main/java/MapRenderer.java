/*
 * Draws the map tiles, the objects on them and the full-screen effects for one Game. render()
 * keeps an off-screen image of tiles used as a ring: as the view scrolls it paints only newly
 * exposed columns and rows, then copies the view's window to the screen in up to four pieces.
 * drawObjects() then walks the visible cells and interleaves animated terrain with units from
 * game.drawList in depth order. Shake, flash, white blink, letterbox, wipe and rain are separate
 * per-frame calls driven by fields that other code sets, and the shake offsets also move terrain
 * animations. Scroll offsets, the drawn tile range and rain particles are static, so all instances
 * share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图渲染器。
 * 
 * 负责地图 tile 渲染、单位 sprite 渲染、震动、闪烁、电影黑边、
 * 信封特效以及降雨粒子等视觉效果。
 * 
 * @see Game
 */
public final class MapRenderer {

    /** 游戏实例引用，用于获取所有游戏状态 */
    private Game game;

    /** 为 true 时，演出模式下相机不跟随 sprite */
    private boolean cameraFixedInBattle = true;

    /** 需要先以蓝色填充整个屏幕的地图编号 */
    private byte[] blueMapIds = new byte[] {0, 1};

    /** 缓存地图模式（检测模式切换） */
    private int cachedMap = -1;

    /** 上一帧的滚动偏移量（静态） */
    private static int cachedX = 0;
    private static int cachedY = 0;
    /** 当前帧的滚动偏移量（静态） */
    private static int offsetX = 0;
    private static int offsetY = 0;

    /** 离屏渲染缓冲区（用于缓存 tile 渲染） */
    private Image buffer = null;
    /** 缓冲区的 Graphics 绘图上下文 */
    private Graphics bufferGraphics = null;
    /** 缓冲区宽度 */
    private int bufferWidth = 0;
    /** 缓冲区高度 */
    private int bufferHigh = 0;

    /** 视口宽度 */
    private short viewWidth = 0;
    /** 视口高度 */
    private short viewHeight = 0;

    // 已绘制到缓冲区的 tile 范围（增量 tile 渲染）
    private static int tileX0, tileX1, tileY0, tileY1;

    /** 需要完整重绘缓冲区的标志 */
    private static boolean firstFrame = true;

    /** 计数器（未使用） */
    private static int counter = 0;

    // 特效状态变量
    /** 震动剩余帧数 */
    protected byte shakeTimer;
    /** 震动方向标志（位掩码） */
    protected byte shakeFlags;
    /** 当前 X 轴震动偏移 */
    protected byte shakeX;
    /** 当前 Y 轴震动偏移 */
    protected byte shakeY;
    /** 闪烁特效激活标志 */
    private boolean flashActive;
    /** 闪烁模式 */
    private byte flashMode;
    /** 闪烁计数器 */
    private int flashCounter;
    /** 闪烁间隔 */
    private byte flashPeriod;
    /** 白色闪烁计数 */
    protected byte blinkPhase;
    /** 通用特效激活标志 */
    private boolean effectActive;

    // 电影特效
    /** 电影黑边激活标志 */
    protected boolean letterbox;
    /** 当前上下黑边的动画高度 */
    protected short barHeight;
    /** 信封特效（从上下向中间收缩）激活标志 */
    protected boolean wipeActive;
    /** 当前信封黑边高度 */
    protected int wipeHeight;

    // 粒子系统
    /** 粒子位置数组 */
    private static short[][] particles;
    /** 粒子类型数组 */
    private static byte[] particleKinds;
    /** 粒子颜色阵列 */
    private static int[] particleColors;
    /** 当前粒子数 */
    private static int particleCount;
    /** 粒子下落速度 */
    private static int fallSpeed = 15;

    /**
     * 构造函数，传入游戏实例。
     */
    public MapRenderer(Game game) {
        // Vertical size comes from clipRect[3], not the canvas height, so buffer copies and
        // full-view fills stop at that height.
        this.game = game;
        this.viewWidth = Canvas.width;
        this.viewHeight = game.clipRect[3];
    }

    /**
     * 重置所有视觉效果到初始状态。
     */
    public final void resetEffects() {
        // firstFrame is static, so this makes the next render() of any instance repaint the whole
        // visible tile range; the letterbox vanishes at once instead of shrinking.
        firstFrame = true;
        blinkPhase = 0;
        effectActive = false;
        flashActive = false;
        shakeTimer = 0;
        shakeFlags = 0;
        shakeY = 0;
        shakeX = 0;
        letterbox = false;
        barHeight = 0;
    }

    /**
     * 相机跟随指定 sprite。
     * 相机以渐进方式向目标移动，支持最大速度约束。
     */
    public final void followSprite(Unit unit) {
        // 演出模式下且启用该标志时，不移动相机
        if ((game.mode > 1) && cameraFixedInBattle) {
            return;
        }
        short startCameraX = game.cameraX;
        short startCameraY = game.cameraY;
        // 步长计算
        int jmpDistance = (game.player.attrs[22] << 1);
        // The full step is twice player.attrs[22] and the half step equals attrs[22]; attrs[22] =
        // 4 gives 8 and 4.
        int jmpDistanceHalf_x = jmpDistance >> 1;
        int jmpDistanceHalf_y = jmpDistance >> 1;

        // X 轴跟随
        short targetX = unit.stats[0];
        // With a 240 px canvas and half step 4: a target 200 px right is over 120 away and moves
        // the camera 8; one 50 px right moves it 4; one 3 px right snaps onto it because 4 > 3.
        if (targetX > game.cameraX) {
            // 目标在右侧
            if ((targetX - game.cameraX) > (Canvas.width / 2)) {
                // 距离超过半屏，以全速移动
                game.cameraX += jmpDistance;
            } else if (jmpDistanceHalf_x > (targetX - game.cameraX)) {
                // 目标距离 < 步长，直接移到目标
                game.cameraX += (targetX - game.cameraX);
            } else {
                // 渐进跟随
                game.cameraX += jmpDistanceHalf_x;
            }
        } else if (targetX < game.cameraX) {
            // 目标在左侧
            if ((targetX - game.cameraX) < -(Canvas.width / 2)) {
                // 距离超过半屏，以全速移动
                game.cameraX -= jmpDistance;
            } else if (jmpDistanceHalf_x > (game.cameraX - targetX)) {
                // 目标距离 < 步长，直接移到目标
                game.cameraX -= (game.cameraX - targetX);
            } else {

                // 渐进跟随
                game.cameraX -= jmpDistanceHalf_x;
            }
        }

        // Y 轴跟随
        short targetY = unit.stats[1];
        if (targetY > game.cameraY) {
            // 目标在下方
            if ((targetY - game.cameraY) > (Canvas.height / 2)) {
                // 距离超过半屏，以全速移动
                game.cameraY += jmpDistance;
            } else if (jmpDistanceHalf_y > (targetY - game.cameraY)) {
                // 目标距离 < 步长，直接移到目标
                game.cameraY += (targetY - game.cameraY);
            } else {
                // 渐进跟随
                game.cameraY += jmpDistanceHalf_y;
            }
        } else if (targetY < game.cameraY) {
            // 目标在上方
            if ((targetY - game.cameraY) < -(Canvas.height / 2)) {
                // 距离超过半屏，以全速移动
                game.cameraY -= jmpDistance;
            } else if (jmpDistanceHalf_y > (game.cameraY - targetY)) {
                // 目标距离 < 步长，直接移到目标
                game.cameraY -= (game.cameraY - targetY);
            } else {

                // 渐进跟随
                game.cameraY -= jmpDistanceHalf_y;
            }
        }

        // Compares the target with the camera position from before this call, so centerView runs
        // and bit 2 of dirtyFlags is set whenever the unit was off the starting camera point on
        // either axis.
        if ((targetY != startCameraY) || (targetX != startCameraX)) {
            game.centerView(game.cameraX, game.cameraY, false, false);
            // 相机移动后标记需要重绘
            game.dirtyFlags |= 2;
        }
    }

    /**
     * 释放离屏缓冲区，下一帧 render() 会重建缓冲区。
     */
    final void invalidateBuffer() {
        // render() recreates the image only while game.mode < 2; in other modes it returns early
        // until then.
        buffer = null;
    }

    /**
     * 渲染地图 tile 到屏幕。
     * 
     * 使用离屏缓冲区（双缓冲）渲染：先在离屏 Image 上绘制 tile，
     * 再将其绘制到实际画布上。这样可以复用 tile 数据，提高性能。
     * 
     * @param graphics 实际绘图上下文
     */
    public final synchronized void render(Graphics graphics) {
        // Scroll offsets in pixels are the negated viewInfo[6] and viewInfo[7].
        offsetX = (-game.viewInfo[6]);
        offsetY = (-game.viewInfo[7]);
        if ((buffer == null) && (game.mode < 2)) {
            // The buffer is the view rounded down to whole tiles plus two spare tiles per axis; a
            // 240 px wide view gives 272. The spare tiles let new columns and rows be painted
            // before they scroll in.
            bufferWidth = (((viewWidth / 16) + 2) * 16);
            bufferHigh = (((viewHeight / 16) + 2) * 16);
            buffer = Image.createImage(bufferWidth, bufferHigh);
            bufferGraphics = buffer.getGraphics();
        }
        // In mode 2 with no buffer nothing is drawn and the clip is left as it was.
        if (buffer == null) {
            return;
        }

        // 以首帧的坐标为基准进行移动判断
        if (firstFrame) {
            // If the map value read through accessVar changed, the offsets are read again; either
            // way the current offsets become the baseline.
            int map = game.accessVar(2, 0, false);
            if (cachedMap != map) {
                cachedMap = map;
                offsetX = (-game.viewInfo[6]);
                offsetY = (-game.viewInfo[7]);
            }
            cachedX = offsetX;
            cachedY = offsetY;
        }
        if (cachedX != offsetX || cachedY != offsetY) {
            cachedX = offsetX;
            cachedY = offsetY;
        }
        // 0xff is pure blue; maps listed in blueMapIds get the whole canvas filled before the
        // tiles are copied over it.
        if ((game.mapId == blueMapIds[0]) || (game.mapId == blueMapIds[1])) {
            graphics.setColor(0xff);
            graphics.setClip(0, 0, Canvas.width, Canvas.height);
            graphics.fillRect(0, 0, Canvas.width, Canvas.height);
        }

        if (game.mode != 2) {
            // 取得显示范围
            int sx = offsetX / 16;
            // sx..ex and sy..ey are inclusive tile ranges, one tile more than fits, so a partly
            // visible edge tile is covered.
            int ex = sx + viewWidth / 16 + 1;
            int sy = offsetY / 16;
            int ey = sy + viewHeight / 16 + 1;

            // After a reset every visible tile is painted and the range recorded, so the checks
            // below see no change this frame.
            if (firstFrame) {
                firstFrame = false;
                drawTiles(bufferGraphics, sx, sy, ex, ey);
                tileX0 = sx;
                tileY0 = sy;
                tileX1 = ex;
                tileY1 = ey;
            }

            // X 坐标发生变化
            if (tileX0 != sx) {
                // Scrolling right by one tile raises ex by one, so from = old tileX1 + 1 equals
                // the new ex and exactly one column is painted; scrolling left paints sx up to old
                // tileX0 - 1. Columns are drawn over the new rows sy..ey.
                int from = 0;
                int to = 0;
                if (tileX0 < sx) {
                    from = tileX1 + 1;
                    to = ex;
                } else {
                    from = sx;
                    to = tileX0 - 1;
                }
                drawTiles(bufferGraphics, from, sy, to, ey);
                tileX0 = sx;
                tileX1 = ex;
            }

            // Y 坐标发生变化
            if (tileY0 != sy) {
                // Runs after the X update, so new rows span the updated sx..ex; on a diagonal move
                // the corner tile is painted in both passes.
                int from = 0;
                int to = 0;
                if (tileY0 < sy) {
                    from = tileY1 + 1;
                    to = ey;
                } else {
                    from = sy;
                    to = tileY0 - 1;
                }
                drawTiles(bufferGraphics, sx, from, ex, to);
                tileY0 = sy;
                tileY1 = ey;
            }

            // 截取离屏（缓冲区按环形方式使用，可能需要分块绘制）
            int x1 = offsetX % bufferWidth;
            // Tile column c lives at buffer x (c * 16) % bufferWidth, so the view window can wrap.
            // Example: bufferWidth 272, viewWidth 240, offsetX 100 gives x1 100 and x2 68; as x2
            // <= x1, buffer 100..271 goes to screen x 0 and buffer 0..67 to screen x 172. The same
            // split on Y gives up to four pieces.
            int y1 = offsetY % bufferHigh;
            int x2 = (offsetX + viewWidth) % bufferWidth;
            int y2 = (offsetY + viewHeight) % bufferHigh;
            if (x2 > x1) {
                if (y2 > y1) {
                    drawBufferPart(graphics, x1, y1, viewWidth, viewHeight, 0, 0);
                } else {
                    drawBufferPart(graphics, x1, y1, viewWidth, viewHeight - y2, 0, 0);
                    drawBufferPart(graphics, x1, 0, viewWidth, y2, 0, 0 + viewHeight - y2);
                }
            } else {
                if (y2 > y1) {
                    drawBufferPart(graphics, x1, y1, viewWidth - x2, viewHeight, 0, 0);
                    drawBufferPart(graphics, 0, y1, x2, viewHeight, viewWidth - x2, 0);
                } else {
                    drawBufferPart(graphics, x1, y1, viewWidth - x2, viewHeight - y2, 0, 0);
                    drawBufferPart(graphics, x1, 0, viewWidth - x2, y2, 0, 0 + viewHeight - y2);
                    drawBufferPart(graphics, 0, y1, x2, viewHeight - y2, viewWidth - x2, 0);
                    drawBufferPart(graphics, 0, 0, x2, y2, viewWidth - x2, 0 + viewHeight - y2);
                }
            }
        }
        // Leaves the clip on the whole view for later drawing, since drawBufferPart changed it.
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * 从缓冲区复制矩形区域到主画布。
     */
    private void drawBufferPart(Graphics g, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY) {
        // Clipping to the destination and drawing the whole buffer shifted by dst - src shows only
        // the wanted source area; anchor 0 means top-left.
        g.setClip(dstX, dstY, srcW, srcH);
        g.drawImage(buffer, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * 在离屏缓冲区绘制地图 tile 范围。
     */
    private void drawTiles(Graphics g, int minX, int minY, int maxX, int maxY) {
        // Row limits are clamped to the first index of mapCells and column limits to the second;
        // start positions use the same modulo mapping as render().
        if (game.mapCells == null) {
            return;
        }
        // 越界判断
        if (minY < 0) {
            minY = 0;
        }
        if (maxY > (game.mapCells.length - 1)) {
            maxY = game.mapCells.length - 1;
        }
        if (minX < 0) {
            minX = 0;
        }
        if (maxX > (game.mapCells[0].length - 1)) {
            maxX = game.mapCells[0].length - 1;
        }
        int y = ((minY * 16) % bufferHigh);
        for (int i = minY; i <= maxY; i++) {
            int x = ((minX * 16) % bufferWidth);
            for (int j = minX; j <= maxX; j++) {
                // 取得图形编号
                int img = ((game.mapCells[i][j] >> game.mapHeader[1]) & game.bitMasks[0]) << 1;

                // The tile number is the cell's bit field picked by mapHeader[1] and bitMasks[0],
                // doubled; field value n uses overlayTiles[2n - 2], so n = 1 gives index 0 and n =
                // 3 gives index 4. Zero or out-of-range values take the solid fill below, and
                // drawn frames are placed half a tile in from the cell corner.
                if (img > 0 && img <= game.overlayTiles.length) {
                    // 绘制 tile 图形
                    game.canvas.drawFrame(
                            g,
                            game.overlayTiles[img - 2],
                            x + 8,
                            y + 8,
                            null, 0, bufferWidth, bufferHigh);
                } else {
                    g.setClip(x, y, 16, 16);
                    // Empty cells are white on map 34 and black elsewhere; the 16x16 clip keeps
                    // the fill inside the cell.
                    if (game.mapId == 34) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0x00);
                    }
                    g.fillRect(x, y, 16, 16);
                }
                // Each step is one tile, so one subtraction keeps the position inside the ring
                // without another modulo.
                x += 16;
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            y += 16;
            if (y >= bufferHigh) {
                y -= bufferHigh;
            }
        }
    }

    /**
     * 绘制地图上的所有游戏对象（单位、场景 sprite 等）。
     * 
     * 此方法处理了 sprite 深度排序，确保 2.5D 视角下的正确遮挡关系。
     * 
     * @param graphics 当前帧绘图上下文
     */
    public final void drawObjects(Graphics graphics) {
        if (game.mapCells == null) {
            return;
        }
        // 有脚本动画播放时不绘制
        if (game.canvas.currentScript != -1) {
            return;
        }
        // 取得刷新高度（+2格以显示精灵的脚部）
        int max_y = (game.viewInfo[4] + 2);
        // Rows are walked downward from viewInfo[4] plus two, clamped to the last index of the
        // second dimension.
        if (max_y > (game.mapCells[0].length - 1)) {
            max_y = (game.mapCells[0].length - 1);
        }

        // 取得显示范围
        game.tileToPixel(max_y, game.viewInfo[3], game.viewInfo);

        // After tileToPixel updates viewInfo, elements 0 and 1 plus the scroll elements 6 and 7
        // give the draw position of the first cell.
        int ix = game.viewInfo[0] + game.viewInfo[6];
        int iy = game.viewInfo[1] + game.viewInfo[7];

        // 绘制单位
        // 每次渲染时赋值给判断变量
        int drawIndex = 0;

        // 1/2宽、高
        int halfWidth = (game.mapHeader[10] >> 1);
        // Half of the cell size from mapHeader[10] and [11], used for the visibility test.
        int halfHeight = (game.mapHeader[11] >> 1);

        // 参考个数
        int firstX = game.viewInfo[3];
        int lastX = game.viewInfo[5] + 6;
        int firstY = (game.viewInfo[2] - 2);
        // Starting three columns earlier lets tall sprites from columns before the view overlap
        // into it, and iy moves up three times mapHeader[11] to match; lastX gets six extra
        // columns, clamped to mapCells.length.
        if (firstX >= 3) {
            firstX -= 3;
            iy -= 3 * game.mapHeader[11];
        }
        if (firstY < 0) {
            firstY = 0;
        }
        if (firstX < 0) {
            firstX = 0;
        }
        if (lastX > game.mapCells.length) {
            lastX = game.mapCells.length;
        }

        // 常规时绘制
        if (game.mode < 2) {
            // 地形、单位绘制
            for (int i = firstX; i < lastX; i++) {
                // Each outer step moves the start by (mapHeader[9], mapHeader[8]); each inner step
                // moves by (-mapHeader[6], +mapHeader[7]).
                int x = ix;
                int y = iy;

                for (int j = max_y; j >= firstY; j--) {
                    // A cell is visible when its half-size box overlaps clipRect widened by 48 px
                    // across and 90 px down; units are drawn only at visible cells.
                    boolean draw = false;
                    // 判断该坐标是否需要绘制
                    if ((x + halfWidth > game.clipRect[0] - 48) && (y + halfHeight > game.clipRect[1] - 90)
                            && (x - halfWidth < game.clipRect[2] + 48) && (y - halfHeight < game.clipRect[3] + 90)) {
                        // 绘制范围内
                        draw = true;
                        int anim;
                        // Animated terrain is skipped on even nonzero blinkPhase, the same frames
                        // blinkWhite fills white; frameCounter[0] / 2 picks the frame.
                        if (((anim = (game.mapCells[i][j] >> game.mapHeader[2]) & game.bitMasks[1]) > 0)
                                && ((blinkPhase == 0) || (blinkPhase % 2 == 1))) {
                            // 绘制地形动画，裁剪区域上边界上移（不恢复）
                            game.clipRect[1] -= 90;
                            if (game.clipRect[1] < 0) {
                                game.clipRect[1] = 0;
                            }

                            game.canvas.drawSprite(
                                    graphics,
                                    game.canvas.spriteFrames[game.spriteLists[0][anim - 1]][0],
                                    x + game.mapRenderer.shakeX,
                                    y + game.mapRenderer.shakeY,
                                    game.frameCounter[0] / 2, -1, game.clipRect);
                        }
                    }

                    // drawList is consumed as one ordered queue across the whole walk: a unit
                    // stops the loop while its attrs[1] is past column i, or equals i with
                    // attrs[0] below row j, and waits for a later cell. So the list is expected
                    // sorted by attrs[1] ascending, then attrs[0] descending; units at cells that
                    // are not visible are consumed without drawing, and kind 51 is passed over.
                    while (drawIndex < game.drawList.size()) {
                        // 取得单位
                        Unit unit = (Unit) game.drawList.elementAt(drawIndex);
                        // Kind is the six-bit field at bits 4..9 of statBits.
                        int kind = (unit.statBits >> 4) & 0x3F;
                        if (kind != 51) {
                            // 不同、列同时判断行
                            if ((unit.attrs[1] > i)
                                    || ((unit.attrs[1] == i) && (unit.attrs[0] < j))) {
                                break;
                            } else {
                                if (draw) {
                                    unit.draw(graphics, game.clipRect);
                                }
                            }
                        }
                        drawIndex++;
                    }
                    x -= game.mapHeader[6];
                    y += game.mapHeader[7];
                }
                ix += game.mapHeader[9];
                iy += game.mapHeader[8];
            }

            // 从末尾集中绘制类型为 51 的单位，使其不受遮挡
            for (int idx = game.drawList.size() - 1; idx >= 0; idx--) {
                // Walking back from the end and stopping at the first other kind draws only a
                // trailing run of kind 51, in reverse list order, after all terrain.
                Unit unit = (Unit) game.drawList.elementAt(idx);
                int kind = (unit.statBits >> 4) & 0x3F;
                if (kind == 51) {
                    unit.draw(graphics, game.clipRect);
                } else {
                    break;
                }
            }
        } else {
            // 演出时

            int i = 0;
            // Mode 2 has no terrain pass; units are drawn in list order, so later entries cover
            // earlier ones.
            while (i < game.drawList.size()) {
                // 取得单位
                Unit unit = (Unit) game.drawList.elementAt(i);
                // 绘制单位
                unit.draw(graphics, game.clipRect);
                i++;
            }
        }

        // 演出时绘制标记
        if (game.mode == 2) {
            if (game.effectUnit.active) {
                game.effectUnit.draw(graphics, game.clipRect);
            }

        }

        // 非演出时绘制高亮区域
        if (game.mode != 2 && game.effectUnit.attrs[7] != -1) {
            // Outside mode 2, effectUnit is drawn with no clip whenever attrs[7] is not -1.
            game.effectUnit.draw(graphics, null);
        }
    }

    // 震动效果
    protected final void shakeScreen(Graphics g) {
        // A nonpositive timer also clears shakeFlags, so the freeze bits end with the shake.
        if (shakeTimer <= 0) {
            shakeFlags = 0;
            return;
        } else if (shakeTimer > 0) {
            shakeTimer--;
        }
        // Bit 1 keeps the current X offset and bit 2 the current Y offset; nextInt() % 5 ranges
        // -4..4 and % 2 ranges -1..1, since the remainder keeps the sign.
        if ((shakeFlags & 1) == 0) {
            shakeX = (byte) (game.rng.nextInt() % 5);
        }
        if ((shakeFlags & 2) == 0) {
            shakeY = (byte) (game.rng.nextInt() % 2);
        }
        // On the frame the timer reaches zero both offsets return to 0, so the last translate is
        // (0, 0) and terrain animations lose the shake too.
        if (shakeTimer <= 0) {
            shakeX = shakeY = 0;
        }
        g.translate(shakeX, shakeY);
    }

    // 闪烁效果
    final void startFlash(byte time, byte type) {
        // A nonpositive time switches the flash off; otherwise counting restarts from zero.
        if (time > 0) {
            flashActive = true;
            flashCounter = 0;
            flashPeriod = time;
            flashMode = type;
        } else {
            flashActive = false;
        }
    }

    /**
     * 闪烁效果
     * 
     * @param g Graphics
     * @return 本帧是否绘制了闪烁
     */
    final boolean updateFlash(Graphics g) {
        boolean ret = false;
        if (!flashActive) {
            return ret;
        }
        flashCounter++;
        // With period 3 the view fills on calls 3, 6, 9 and so on until startFlash gets a
        // nonpositive time; a mode outside 0..2 fills with whatever colour is current.
        if (flashCounter % flashPeriod == 0) {
            switch (flashMode) {
                case 0:
                    g.setColor(0xff0000);
                    break;
                case 1:
                    g.setColor(0xffffff);
                    break;
                case 2:
                    g.setColor(0x00);
                    break;
            }
            ret = true;
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
        return ret;
    }

    // 白色闪烁效果
    final boolean blinkWhite(Graphics g) {
        boolean ret = false;
        // Only even nonzero phases fill; odd phases show the scene, so stepping blinkPhase
        // flickers white.
        if (blinkPhase > 0) {
            if (blinkPhase % 2 == 0) {
                ret = true;
                g.setColor(0xffffff);
                g.fillRect(0, 0, viewWidth, viewHeight);
            }
        }
        return ret;
    }

    final boolean drawStub(Graphics g) {
        return false;
    }

    /**
     * 电影黑边特效
     */
    final void drawLetterbox(Graphics g) {
        if (letterbox) {
            int barTarget;
            // Bars aim for one sixth of the canvas height below mode 2 and one fifteenth
            // otherwise, growing 4 px per call, so they can pass the target by up to 3: height 320
            // gives target 53 and stops at 56.
            if (game.mode < 2) {
                barTarget = Canvas.height / 6;
            } else {
                barTarget = Canvas.height / 15;
            }
            if (barHeight < barTarget) {
                barHeight += 0x4;
            }
            g.setColor(0);
            // From mode 2 up the top bar also covers topBarHeight and the bottom bar sits above
            // footerHeight.
            g.fillRect(0, 0, viewWidth, barHeight + (game.mode < 2 ? 0 : Game.topBarHeight));
            g.fillRect(0, Canvas.height - barHeight - (game.mode < 2 ? 0 : Game.footerHeight), viewWidth, barHeight);
        } else if (barHeight > 0) {
            // Switched off, bars shrink 4 px per call and are still drawn until the height reaches
            // 0.
            barHeight -= 0x4;
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, barHeight + (game.mode < 2 ? 0 : Game.topBarHeight));
            g.fillRect(0, Canvas.height - barHeight - (game.mode < 2 ? 0 : Game.footerHeight), viewWidth, barHeight);
        }
    }

    // 信封特效：两端相对的黑色部分移动，直到合为一体
    // 每帧移动画面高度的 1/30
    final void drawWipe(Graphics g) {
        if (wipeActive) {
            // 画面增量
            if (wipeHeight < Canvas.height / 2) {
                // Adds one thirtieth of the canvas height per call until half is reached; height
                // 320 adds 10 and stops at 160 after 16 calls, when the bands meet.
                wipeHeight += (Canvas.height / 30);
            }
            // 绘制画面
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, wipeHeight);
            g.fillRect(0, Canvas.height - wipeHeight, viewWidth, wipeHeight);
        } else {
            // 消失增量
            if (wipeHeight > 0) {
                // Shrinking draws with the already reduced height, so the final call draws
                // zero-height bands.
                wipeHeight -= (Canvas.height / 30);
                // 绘制画面
                g.setColor(0);
                g.fillRect(0, 0, viewWidth, wipeHeight);
                g.fillRect(0, Canvas.height - wipeHeight, viewWidth, wipeHeight);
            }
        }
    }

    // 降雨特效开关，关闭时释放粒子数据
    final void setWeather(int state) {
        // Switching off drops the particle arrays; drawRain rebuilds them with new random starts
        // when rain is next on.
        if (state == 0) {
            game.weatherEnabled = false;
            particles = null;
            particleKinds = null;
            particleColors = null;
        } else {
            game.weatherEnabled = true;
        }
    }

    // 绘制粒子
    public final void drawRain(Graphics g) {
        // No rain is drawn in mode 2.
        if (!game.weatherEnabled || game.mode == 2) {
            return;
        }
        // Fifty drops start at an x that randomRange picks between 10 and twice the canvas width,
        // up to 80 px above the top, so drops also drift in from the right while falling left.
        // Kind selects one of four colours.
        if (particles == null) {
            particleCount = 50;
            particleColors = new int[] { 0xffffff, 0xe8e8ff, 0xc7c8ff, 0x8cb3b3 };
            particles = new short[particleCount][2];
            particleKinds = new byte[particleCount];
            for (int i = 0; i < particleCount; i++) {
                particles[i][0] = ((short) game.randomRange(10, Canvas.width << 1));
                particles[i][1] = ((short) -game.randomRange(0, 80));
                particleKinds[i] = ((byte) game.randomRange(0, 3));
            }

        }
        for (int i = 0; i < particleCount; i++) {
            // fallSpeed + k - 2k reduces to fallSpeed - k, so kind 0 moves 15 px left and 15 px
            // down per frame and kind 3 moves 12; a drop below the canvas bottom gets a new random
            // start.
            int step = (fallSpeed + particleKinds[i]) - (particleKinds[i] << 1);
            particles[i][0] -= step;
            particles[i][1] += step;
            if (particles[i][1] > Canvas.height) {
                particles[i][0] = ((short) game.randomRange(10, Canvas.width << 1));
                particles[i][1] = ((short) -game.randomRange(0, 80));
            }
        }

        for (int i = 0; i < particleCount; i++) {
            int idx = particleKinds[i];
            int x = particles[i][0];
            int y = particles[i][1];
            g.setColor(particleColors[idx]);
            // The clip is reset for each drop so clips left by earlier drawing do not cut the
            // rain.
            g.setClip(0, 0, Canvas.width, Canvas.height);
            // Each streak runs up and right from the drop: kind 0 ends at (x + 15, y - 15), kind 3
            // at (x + 18, y - 24).
            g.drawLine(x, y, (x + fallSpeed + particleKinds[i]),
                    (y - ((particleKinds[i] << 1) + fallSpeed + particleKinds[i])));
        }
    }

}
