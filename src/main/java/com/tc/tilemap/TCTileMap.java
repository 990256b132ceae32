/*
 * Shows a large map image as a grid of tile files on disk and lets the user pan, fling, pinch and
 * zoom it, with overlays drawn on top. The view position is held as the map point at the view's
 * top-left corner (leftX, leftY), in internal units. Zoom has two parts: an integer level, where
 * each step up doubles the map units per screen pixel, and a fractional scale. doZoom normalizes
 * these after every change. Each move or zoom goes through draw(), which clamps the position
 * before invalidating, and onDraw then fetches the visible tiles from the application's bitmap
 * cache or from disk. On screens that use 256-pixel tiles, internal units are half the caller's
 * units, and the package-visible converters double or halve at that boundary.
 */
package com.tc.tilemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.tc.TCApplication;
import com.tc.TCUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

class TCTileMap extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	private static final int MSG_FLING = 0;

	/**
	 * A fourth state, the literal 3, is also stored in mStatus: two fingers are down but not yet
	 * far enough apart to zoom. In that state neither dragging nor zooming happens.
	 */
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private int mStatus = NONE;
	
	/**
	 * Fills in zoom level, row and column, in that order; level 2, row 3, column 5 gives "_2_3_5".
	 */
	private static final String TILE_NAME_FORMATTER = "_%1$d_%2$d_%3$d";
	private static final String TILE_TYPE_JPG = ".jpg";
	private static final String TILE_TYPE_PNG = ".png";
	
	interface TCTileMapListener {
		void onMapMove();
		void onMapZoom();
		void onMapPointDoubleClick(int x, int y);
		void onMapPointClick(int x, int y);
		void onMapLoaded();
		void onMapPointSingleTouchDown(int x, int y);
		void onMapPointSingleTouchUp(int x, int y);
		void onMapPointTwoPointTouch(MotionEvent event);
	}
	
	/**
	 * Color.parseColor reads the leading byte of an eight-digit string as alpha, so this wash is
	 * translucent and the tiles stay visible beneath it.
	 */
	private static final int HIGHLIGHT_COLOR = Color.parseColor("#8ce4e4e4");
	private TCApplication tcApplication;
	
	/**
	 * The -7 sentinel can never equal a real positive size, so measure() always treats the next
	 * positive size as a change.
	 */
	private int _viewWidth = -7, // view width
            _viewHeight = -7, // view height
            _mapWidth, // map width
            _mapHeight, // map height
            currentLevelMaxLeftX, // current level max left x
            currentLevelMaxLeftY, // current level max left y
            _maxZoomLevel, // max zoom level
            zoomLevel, // current zoom level
            _tileSize; // tile size

	private boolean _isUsing2X = Math.min(TCApplication.screenWidth, TCApplication.screenHeight) > 512;
	
    private String _tilePrefix, // tile prefix
            _tileRoot, // tile root
            _tileSuffix; // tile suffix
    
    private boolean _isTileJpgOrPng;
    
	/**
	 * After each doZoom, scale lies in [1, 2), and it is exactly 1 at level 0. firstZoomDistance
	 * is the finger spacing seen on the previous pinch move, with 0 meaning no baseline yet.
	 */
	private float scale, firstZoomDistance;

	/**
	 * The internal map coordinate shown at the view's top-left pixel.
	 */
	private int leftX, leftY, backgroundColor; // left up point

	private ArrayList<TCTileMapBaseDrawOverlay> tcTileMapDrawOverlays;

	/**
	 * The anchor for zooming: onZoomChange moves leftX/leftY so that zoomCenterPointOnMap lands on
	 * zoomCenterPointOnScreen.
	 */
	private Point zoomCenterPointOnScreen, zoomCenterPointOnMap;

	private Paint paint;

	private Matrix matrix;

	private Handler flingHandler;
	
	private Scroller flingScroller;

	private GestureDetector gestureDetector;

	private TCTileMapListener tileMapListener;
	
	private boolean isInHighlight;
	
	private boolean disableTouch;
	
	TCTileMap(Context context) {
		super(context);
		_tileSize = _isUsing2X ? 512 : 256;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		matrix = new Matrix();
		leftX = 0;
		leftY = 0;
		zoomCenterPointOnMap = new Point(0, 0);
		zoomCenterPointOnScreen = new Point(0, 0);
		gestureDetector = new GestureDetector(context, this);
		flingScroller = new Scroller(context);
		// Handler() with no looper binds to the thread that builds the view. Each message advances
		// the fling by one scroller step, redraws, and posts itself again until the scroller
		// finishes.
		flingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_FLING) {
					flingScroller.computeScrollOffset();
					leftX = flingScroller.getCurrX();
					leftY = flingScroller.getCurrY();
					draw();
					if(tileMapListener != null)
						tileMapListener.onMapMove();
					if(!flingScroller.isFinished())
						flingHandler.sendEmptyMessage(MSG_FLING); 
				}
			}
		};
		isInHighlight = false;
		disableTouch = false;
		tcApplication = (TCApplication) context.getApplicationContext();
	}

	void init(int _mapWidth, int _mapHeight, String tilePathRoot, String tilePrex, boolean isTileJpgOrPng, boolean floor, int backgroundColor, TCTileMapListener tileMapListener) {
		// Map sizes come in caller units and are halved when 256-pixel tiles are used, so they
		// match the internal coordinates used everywhere else.
		this._mapWidth = !_isUsing2X ? _mapWidth / 2 : _mapWidth;
		this._mapHeight = !_isUsing2X ? _mapHeight / 2 : _mapHeight;
		this._tileRoot = tilePathRoot;
		this._tilePrefix = tilePrex;
		this._isTileJpgOrPng = isTileJpgOrPng;
		// The suffix must match the files on disk: "@2x" only for 512-pixel tiles, then ".jpg" or
		// ".png".
		this._tileSuffix = (_isUsing2X ? "@2x" : "") + (_isTileJpgOrPng ? TILE_TYPE_JPG : TILE_TYPE_PNG);
		// This needs _mapWidth, _tileRoot and _tilePrefix, so it has to run after they are
		// assigned above.
		this._maxZoomLevel = getAvailableLevel(floor);
		this.backgroundColor = backgroundColor;
		this.tileMapListener = tileMapListener;
		// Resetting to the sentinel makes the measure() below reload the view, as long as the view
		// already has a size. If it has no size yet, onSizeChanged does the reload later.
		_viewWidth = -7;
		_viewHeight = -7;
		measure();
	}

	/**
	 * 读取最大可用等级
	 * 如最大等级可用，则取最大等级；如最大等级不可用，则取小于等于最大等级的最大可用等级。
	 */
	private int getAvailableLevel(boolean floor) {
		// Takes the smaller of the width and height ratios, so the highest level still leaves the
		// map at least about the screen's size on both axes. floor rounds down, while rint rounds
		// to nearest; for a ratio value of 1.6 the first gives 1 and the second gives 2.
		double temp = Math.min(TCUtil.log2(_mapWidth * 1.0 / TCApplication.screenWidth), TCUtil.log2(_mapHeight * 1.0 / TCApplication.screenHeight));
		int maxZoomLevel = Math.max(0, (int) (floor ? Math.floor(temp) : Math.rint(temp)));
		File file = new File(_tileRoot);
		int maxTileLevel = 0;
		if (file.exists()) {
			for (String fileName : file.list()) {
				if(fileName.startsWith(_tilePrefix)) {
					try {
						// In each matching name, the token after the first underscore is read as
						// the level. Names that don't parse are logged and skipped.
						int level = Integer.parseInt(fileName.split("_")[1]);
						maxTileLevel = level > maxTileLevel ? level : maxTileLevel;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// If the directory is missing or has no matching tiles, maxTileLevel stays 0 and the map
		// is locked to level 0.
		return Math.min(maxZoomLevel, maxTileLevel);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		measure();
	}

	/**
	 * Runs only when the view has a positive size that differs from the last one recorded. It then
	 * resets to the most zoomed-out level at scale 1, redraws, and tells the listener the map is
	 * loaded.
	 */
	private void measure() {
		int w = getWidth(), h = getHeight();
		if (w > 0 && h > 0 && (_viewWidth != w || _viewHeight != h)) {
			_viewWidth = w;
			_viewHeight = h;
			zoomLevel = _maxZoomLevel;
			scale = 1;
			onZoomChange();
			draw();
			measure(_mapWidth, _mapHeight);
			if(tileMapListener != null)
				tileMapListener.onMapLoaded();
		}
	}

	void draw() {
		checkLeft();
		invalidate();
	}

	void highlightOverlays() {
		isInHighlight = true;
	}

	void disHighlightOverlays() {
		isInHighlight = false;
	}
	
	boolean isMapHighlightOverlays() {
		return isInHighlight;
	}

	void disableTouch() {
		disableTouch = true;
	}

	void enableTouch() {
		disableTouch = false;
	}

	boolean isDisableTouch() {
		return disableTouch;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Converts leftX/leftY into pixels at the current level to find the first tile and its
		// offset. For example, leftX=1000, level 1, tile 256 gives 500 level pixels, column 1 and
		// cellLeft -244. With a 1080-wide view at scale 1, that is ceil(1068/256)+1 = 6 columns,
		// covering -244 to 1292.
		int col = (int) Math.floor(leftX / Math.pow(2, zoomLevel) / _tileSize), //
			row = (int) Math.floor(leftY / Math.pow(2, zoomLevel) / _tileSize), //
			cellLeft = (int) (col * _tileSize - leftX / Math.pow(2, zoomLevel)), //
			cellTop = (int) (row * _tileSize - leftY / Math.pow(2, zoomLevel)), //
			numTileCol = (cellLeft == 0 ? (int) Math.ceil(_viewWidth / scale / _tileSize)
					: ((int) Math.ceil((_viewWidth - cellLeft - _tileSize) / scale / _tileSize) + 1)),//
			numTileRow = (cellTop == 0 ? (int) Math.ceil(_viewHeight / scale / _tileSize)
					: ((int) Math.ceil((_viewHeight - cellTop - _tileSize) / scale / _tileSize) + 1));
		canvas.drawColor(backgroundColor);
		for (int j = 0; j < numTileRow; j++)
			for (int i = 0; i < numTileCol; i++) {
				matrix.reset();
				// The translation is applied before scaling, so tile offsets are multiplied by
				// scale along with the tile itself.
				matrix.postTranslate(cellLeft + i * _tileSize, cellTop + j * _tileSize);
				matrix.postScale(scale, scale);
				String path = getTilePath(col + i, row + j);
				Bitmap bitmap = tcApplication.getTCBitmap(path);
				// Missing from the cache: load from disk and cache it. A tile that still can't be
				// loaded leaves the background color showing.
				if (bitmap == null) {
					bitmap = TCUtil.getBitmap(path, 0, 0);
					if (bitmap != null)
						tcApplication.putTCBitmap(path, bitmap);
				}
				if (bitmap != null)
					canvas.drawBitmap(bitmap, matrix, paint);
			}
		// The highlight goes over the tiles but under the overlays, so overlays stay at full
		// strength.
		if (isInHighlight)
			canvas.drawColor(HIGHLIGHT_COLOR);
		if (tcTileMapDrawOverlays != null)
			for (TCTileMapBaseDrawOverlay tcTileMapDrawOverlay : tcTileMapDrawOverlays)
				tcTileMapDrawOverlay.draw(canvas);
	}

	private void onZoomChange() {
		// The largest legal leftX/leftY at the current level and scale, floored at 0 when the view
		// is larger than the map.
		currentLevelMaxLeftX = _mapWidth - _screenDistance2Map(_viewWidth);
		currentLevelMaxLeftY = _mapHeight - _screenDistance2Map(_viewHeight);
		currentLevelMaxLeftX = (currentLevelMaxLeftX < 0) ? 0 : currentLevelMaxLeftX;
		currentLevelMaxLeftY = (currentLevelMaxLeftY < 0) ? 0 : currentLevelMaxLeftY;
		// Keeps the anchor map point under the anchor screen point. The result may be out of
		// range, and draw() clamps it afterward.
		leftX = zoomCenterPointOnMap.x - _screenDistance2Map(zoomCenterPointOnScreen.x);
		leftY = zoomCenterPointOnMap.y - _screenDistance2Map(zoomCenterPointOnScreen.y);
	}

	/**
	 * Clamps leftX/leftY into [0, currentLevelMax]. It returns false if any coordinate had to
	 * move, and computeUserCenterLeft uses that to decide whether to zoom in.
	 */
	private boolean checkLeft() {
		boolean isLegalLeft = true;
		if (leftX < 0) {
			isLegalLeft = false;
			leftX = 0;
		}
		if (leftX > currentLevelMaxLeftX) {
			isLegalLeft = false;
			leftX = currentLevelMaxLeftX ;
		}
		if (leftY < 0) {
			isLegalLeft = false;
			leftY = 0;
		}
		if (leftY > currentLevelMaxLeftY) {
			isLegalLeft = false;
			leftY = currentLevelMaxLeftY ;
		}
		return isLegalLeft;
	}

	private String getTilePath(int col, int r) {
		return _tileRoot + _tilePrefix + String.format(TILE_NAME_FORMATTER, zoomLevel, r, col) + _tileSuffix;
	}

	void removeAllOverlays() {
		if (tcTileMapDrawOverlays != null) {
			Iterator<TCTileMapBaseDrawOverlay> interator = tcTileMapDrawOverlays.iterator();
			while (interator.hasNext()) {
				TCTileMapBaseDrawOverlay tcTileMapDrawOverlay = interator.next();
				// The overlay leaves the list before its callback runs, so the callback sees the
				// list without it.
				interator.remove();
				tcTileMapDrawOverlay.onRemoveFromTCTileMap(this);
			}
		}
		draw();
	}
	
	void release() {
		removeAllOverlays();
		tcApplication.releaseTCBitmap();
	}

	/**
	 * One screen pixel covers 2^level / scale internal units; at level 2, scale 1, 10 pixels give
	 * 40.
	 */
	private int _screenDistance2Map(int dis) {
		return (int) (dis * Math.pow(2, zoomLevel) / scale);
	}

	int screenDistance2Map(int dis) {
		int disLen = _screenDistance2Map(dis);
		// The result is doubled for 256-pixel tiles so it comes back in caller units.
		return _isUsing2X ? disLen : disLen * 2; 
	}

	private Point _screen2Map(int screenX, int screenY) {
		int x = leftX + _screenDistance2Map(screenX), //
		y = leftY + _screenDistance2Map(screenY);
		return new Point(x, y);
	}

	Point screen2Map(int screenX, int screenY) {
		Point point = _screen2Map(screenX, screenY);
		if(!_isUsing2X)	{
			point.x *= 2;
			point.y *= 2;
		}
		return point;
	}

	private int _mapDistance2Screen(int dis) {
		return (int) (dis / Math.pow(2, zoomLevel) * scale);
	}

	int mapDistance2Screen(int dis) {
		int disLen = _mapDistance2Screen(dis);
		return _isUsing2X ? disLen : disLen / 2;
	}

	private Point _map2Screen(int mapX, int mapY) {
		int x = _mapDistance2Screen(mapX - leftX), //
		y = _mapDistance2Screen(mapY - leftY);
		return new Point(x, y);
	}

	Point map2Screen(int mapX, int mapY) {
		if(_isUsing2X)
			return _map2Screen(mapX, mapY);
		// Caller units are halved to internal units before the offset from leftX is taken.
		int x = _mapDistance2Screen(mapX / 2 - leftX), //
		y = _mapDistance2Screen(mapY / 2 - leftY);
		return new Point(x, y);
	}

	void setCenter(int centerMapX, int centerMapY, boolean checkPoint) {
		if (!_isUsing2X) {
			centerMapX /= 2;
			centerMapY /= 2;
		}
		computeUserCenterLeft(centerMapX, centerMapY, checkPoint);
		draw();
		if (tileMapListener != null)
			tileMapListener.onMapMove();
	}

	/**
	 * Centers the given internal point in the view. With checkPoint set, whenever the position had
	 * to be clamped it zooms in by 0.1 of scale and tries again. This repeats until no clamping is
	 * needed or level 0 is reached, where the unclamped position is kept and draw() clamps it.
	 */
	private void computeUserCenterLeft(int centerMapX, int centerMapY, boolean checkPoint) {
		leftX = centerMapX - _screenDistance2Map(_viewWidth / 2);
		leftY = centerMapY - _screenDistance2Map(_viewHeight / 2);
		if (checkPoint)
			if (!checkLeft()) {
				doZoom(centerMapX, centerMapY, scale + 0.1f);
				if (zoomLevel == 0) {
					leftX = centerMapX - _screenDistance2Map(_viewWidth / 2);
					leftY = centerMapY - _screenDistance2Map(_viewHeight / 2);
				} else
					computeUserCenterLeft(centerMapX, centerMapY, checkPoint);
			}
	}

	/**
	 * Takes a target scale relative to the current level. Values below 1 double and go up a level;
	 * values of 2 or more halve and go down a level, recursing until the value is in [1, 2) or a
	 * limit is hit. Example: level 1 of max 3 with 0.3 becomes 0.6 at level 2, then 1.2 at level
	 * 3. The centerPoint arguments are only passed on to the recursive calls, while onZoomChange
	 * anchors on the zoomCenterPoint fields. Redraw and onMapZoom run once for each recursion
	 * level.
	 */
	private void doZoom(int centerPointX, int centerPointY, float scale) {
		if (scale < 1) {
			scale *= 2;
			if (zoomLevel == _maxZoomLevel) {
				this.scale = 1;
				onZoomChange();
			} else {
				zoomLevel++;
				onZoomChange();
				doZoom(centerPointX, centerPointY, scale);
			}
		} else if (scale >= 2) {
			scale /= 2;
			if (zoomLevel == 0) {
				this.scale = 1;
				onZoomChange();
			} else {
				zoomLevel--;
				onZoomChange();
				doZoom(centerPointX, centerPointY, scale);
			}
		} else {
			// Level 0 always shows at scale 1, even for values between 1 and 2.
			if (zoomLevel > 0)
				this.scale = scale;
			else
				this.scale = 1;
			onZoomChange();
		}
		draw();
		if (tileMapListener != null)
			tileMapListener.onMapZoom();
	}

	boolean isMapPointInScreen(int mapX, int mapY) {
		Point screenPoint = map2Screen(mapX, mapY);
		return screenPoint.x >= 0 && screenPoint.x < _viewWidth && screenPoint.y >= 0 && screenPoint.y < _viewHeight;
	}

	/**
	 * Centers the rectangle's midpoint, then zooms in about the view center in 0.1 steps while
	 * both corners stay inside the middle five-sevenths of the view. Corners are in caller units.
	 */
	void setSpan(int mapLeftX, int mapLeftY, int mapRightX, int mapRightY) {
		setCenter((mapLeftX + mapRightX) / 2, (mapLeftY + mapRightY) / 2, true);
		zoomCenterPointOnScreen.x = _viewWidth / 2;
		zoomCenterPointOnScreen.y = _viewHeight / 2;
		while (getSpanStatus(mapLeftX, mapLeftY, mapRightX, mapRightY)) {
			zoomCenterPointOnMap = _screen2Map(zoomCenterPointOnScreen.x, zoomCenterPointOnScreen.y);
			doZoom(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y, scale + 0.1f);
		}
	}

	private boolean getSpanStatus(int mapLeftX, int mapLeftY, int mapRightX, int mapRightY) {
		Point leftPoint = map2Screen(mapLeftX, mapLeftY);
		Point rightPoint = map2Screen(mapRightX, mapRightY);
		// With a 1080-pixel-wide view, x must lie in [154, 924). The zoomLevel > 0 test stops the
		// loop in setSpan at the most detailed level.
		return leftPoint.x >= _viewWidth / 7 && leftPoint.x < _viewWidth / 7 * 6 && leftPoint.y >= _viewHeight / 7 && leftPoint.y < _viewHeight / 7 * 6 && rightPoint.x >= _viewWidth / 7
				&& rightPoint.x < _viewWidth / 7 * 6 && rightPoint.y >= _viewHeight / 7 && rightPoint.y < _viewHeight / 7 * 6 && zoomLevel > 0;
	}

	int getMapWidth() {
		return _isUsing2X ? _mapWidth : _mapWidth * 2;
	}

	int getMapHeight() {
		return _isUsing2X ? _mapHeight : _mapHeight * 2;
	}

	void zoomIn() {
		zoomCenterPointOnScreen.x = _viewWidth / 2;
		zoomCenterPointOnScreen.y = _viewHeight / 2;
		zoomCenterPointOnMap = _screen2Map(zoomCenterPointOnScreen.x, zoomCenterPointOnScreen.y);
		doZoom(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y, 2);
	}

	void zoomIn(int centerMapX, int centerMapY) {
		zoomCenterPointOnMap.x = centerMapX;
		zoomCenterPointOnMap.y = centerMapY;
		if(!_isUsing2X)	{
			zoomCenterPointOnMap.x /= 2;
			zoomCenterPointOnMap.y /= 2;
		}
		zoomCenterPointOnScreen = _map2Screen(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y);
		doZoom(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y, 2);
	}

	void zoomOut() {
		zoomCenterPointOnScreen.x = _viewWidth / 2;
		zoomCenterPointOnScreen.y = _viewHeight / 2;
		zoomCenterPointOnMap = _screen2Map(zoomCenterPointOnScreen.x, zoomCenterPointOnScreen.y);
		doZoom(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y, 0.5f);
	}

	void zoomOut(int centerMapX, int centerMapY) {
		zoomCenterPointOnMap.x = centerMapX;
		zoomCenterPointOnMap.y = centerMapY;
		if(!_isUsing2X)	{
			zoomCenterPointOnMap.x /= 2;
			zoomCenterPointOnMap.y /= 2;
		}
		zoomCenterPointOnScreen = _map2Screen(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y);
		doZoom(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y, 0.5f);
	}

	/**
	 * Clamps the target into [0, max]. The factor 2^(current - target) then replaces the current
	 * fractional scale rather than multiplying it; going from 3 to 1 passes 4, which ends at level
	 * 1, scale 1. If the target equals the current level, nothing happens.
	 */
	void zoomTo(int targetZoomLevel) {
		if(targetZoomLevel < 0)
			targetZoomLevel = 0;
		else if (targetZoomLevel > _maxZoomLevel)
			targetZoomLevel = _maxZoomLevel;
		if (targetZoomLevel != zoomLevel) {
			zoomCenterPointOnScreen.x = _viewWidth / 2;
			zoomCenterPointOnScreen.y = _viewHeight / 2;
			zoomCenterPointOnMap = _screen2Map(zoomCenterPointOnScreen.x, zoomCenterPointOnScreen.y);
			doZoom(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y, (float) Math.pow(2, zoomLevel - targetZoomLevel));
		}
	}

	int getCurrentZoomLevel() {
		return zoomLevel;
	}

	float getCurrentScale() {
		return scale;
	}

	int getMaxZoomLevel() {
		return _maxZoomLevel;
	}

	void addTCTileMapDrawOverlay(TCTileMapBaseDrawOverlay tcTileMapDrawOverlay) {
		if (tcTileMapDrawOverlays == null)
			tcTileMapDrawOverlays = new ArrayList<TCTileMapBaseDrawOverlay>();
		// Duplicates are ignored, so onAdd2TCTileMap runs once per overlay.
		if (!tcTileMapDrawOverlays.contains(tcTileMapDrawOverlay)) {
			tcTileMapDrawOverlays.add(tcTileMapDrawOverlay);
			tcTileMapDrawOverlay.onAdd2TCTileMap(this);
			draw();
		}
	}

	void removeTCTileMapDrawOverlay(TCTileMapBaseDrawOverlay tcTileMapDrawOverlay) {
		if (tcTileMapDrawOverlays != null) {
			tcTileMapDrawOverlays.remove(tcTileMapDrawOverlay);
			// The callback and redraw run whether or not the overlay was in the list.
			tcTileMapDrawOverlay.onRemoveFromTCTileMap(this);
			draw();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (disableTouch)
			return super.onTouchEvent(event);
		// Any new touch drops the pending fling step, so a running fling stops advancing.
		flingHandler.removeMessages(MSG_FLING);
		flingScroller.forceFinished(flingScroller.isFinished());
		int pointerCountNum = event.getPointerCount();
		// Two-finger events are passed to the listener before, and apart from, the drag and zoom
		// handling below.
		if (tileMapListener != null && pointerCountNum == 2)
			tileMapListener.onMapPointTwoPointTouch(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mStatus = DRAG;
			if (tileMapListener != null) {
				Point point = screen2Map((int) event.getX(), (int) event.getY());
				tileMapListener.onMapPointSingleTouchDown(point.x, point.y);
			}
			gestureDetector.onTouchEvent(event);
			firstZoomDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// neither dragging nor zooming until two fingers are far enough apart
			mStatus = 3;
			if (getMultiTouchDistance(event) > 10) {
				if (pointerCountNum == 2) {
					mStatus = ZOOM;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStatus == DRAG) {
				gestureDetector.onTouchEvent(event);
				firstZoomDistance = 0;
			} else if (mStatus == ZOOM) {
				float newDistance = getMultiTouchDistance(event);
				float lastDistance = firstZoomDistance;
				// The first pinch move only records the baseline and the anchor, the midpoint
				// between the two fingers. Later moves multiply scale by the change in spacing;
				// going from 200 to 220 pixels multiplies it by 1.1.
				if (lastDistance == 0) {
					firstZoomDistance = newDistance;
					zoomCenterPointOnScreen.x = (int) (event.getX(0) + event.getX(1)) / 2;
					zoomCenterPointOnScreen.y = (int) (event.getY(0) + event.getY(1)) / 2;
					zoomCenterPointOnMap = _screen2Map(zoomCenterPointOnScreen.x, zoomCenterPointOnScreen.y);
				} else {
					firstZoomDistance = newDistance;
					scale = scale * (newDistance / lastDistance);
					doZoom(zoomCenterPointOnMap.x, zoomCenterPointOnMap.y, scale);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The pointer count still includes the finger being lifted, so 3 means two remain and
			// zooming continues. Any other count parks the gesture in state 3, so dragging does
			// not resume.
			if (pointerCountNum == 3) {
				mStatus = ZOOM;
			} else {
				mStatus = 3;
			}
			break;
		case MotionEvent.ACTION_UP:
			// The up event reaches the listener and the gesture detector only when ending a
			// one-finger drag, so lifting a finger after a pinch produces no tap.
			if (mStatus == DRAG) {
				if (tileMapListener != null) {
					Point point = screen2Map((int) event.getX(), (int) event.getY());
					tileMapListener.onMapPointSingleTouchUp(point.x, point.y);
				}
				gestureDetector.onTouchEvent(event);
			}
			firstZoomDistance = 0;
			mStatus = NONE;
			break;
		}
		return true;
	}

	private float getMultiTouchDistance(MotionEvent event) {
		float result = 0;
		if (event.getPointerCount() == 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			result = (float) Math.sqrt(x * x + y * y);  
		}
		return result;
	}

	@Override
	public boolean onDown(MotionEvent evnet) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		// The velocities are negated because dragging content right must move leftX left. The
		// scroller bounds match checkLeft's range.
		flingScroller.fling(leftX, leftY, (int) -arg2, (int) -arg3, 0, currentLevelMaxLeftX, 0, currentLevelMaxLeftY);  
		flingHandler.sendEmptyMessage(MSG_FLING);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		// The scroll distances are the previous position minus the current one, in screen pixels,
		// converted here into internal units.
		leftX = leftX + _screenDistance2Map((int) arg2);
		leftY = leftY + _screenDistance2Map((int) arg3);
		draw();
		if (tileMapListener != null)
			tileMapListener.onMapMove();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (tileMapListener != null) {
			Point point = screen2Map((int) event.getX(), (int) event.getY());
			tileMapListener.onMapPointDoubleClick(point.x, point.y);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		// Overlays get the tap first, in the order they were added, and the first that returns
		// true consumes it. Otherwise the listener receives the tap in caller units.
		if(tcTileMapDrawOverlays != null)
			for(TCTileMapBaseDrawOverlay tcTileMapDrawOverlay : tcTileMapDrawOverlays)
				if(tcTileMapDrawOverlay.onClick(event))
					return true;
		if (tileMapListener != null) {
			Point point = screen2Map((int) event.getX(), (int) event.getY());
			tileMapListener.onMapPointClick(point.x, point.y);
			return true;
		} else {
			return false;
		}
	}
}
