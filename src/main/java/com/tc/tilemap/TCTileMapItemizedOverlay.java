/*
 * Keeps a list of map items, draws each visible item whose map point is on screen as its bitmap,
 * and reports taps by list index. A TCTileMap attaches itself through onAdd2TCTileMap and then
 * calls draw. Every change to the list calls refresh, which asks the attached map to redraw.
 * onClick tests taps against the screen rectangles stored during draw, so taps only hit where
 * items were last drawn.
 */
package com.tc.tilemap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 可响应点击事件的绘制覆盖物<br>
 * 泛型Item从TCTileMapOverlayItem继承的类<br>
 * 地图被操作时绘制覆盖物，但用户点击时可响应点击事件
 */
public class TCTileMapItemizedOverlay<Item extends TCTileMapOverlayItem> extends TCTileMapBaseDrawOverlay {
	
	/**
	 * May be null until the first add; every accessor checks for that case.
	 */
	private ArrayList<Item> tcTileMapOverlayItems;
	private Paint paint;

	/**
	 * Set only while the overlay is attached; refresh does nothing while it is null.
	 */
	private TCTileMap tcTileMap;

	public TCTileMapItemizedOverlay(ArrayList<Item> tcTileMapOverlayItems) {
		this.tcTileMapOverlayItems = tcTileMapOverlayItems;
		paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public int size() {
		return (tcTileMapOverlayItems == null) ? 0 : tcTileMapOverlayItems.size();
	}

	public boolean isEmpty(){
		return (0==size());
	}
	
	//用于增加、删除、单个属性修改等的刷新
	public void refresh() {
        if (tcTileMap != null) {
            tcTileMap.draw();
        }
    }
	
	public void addTCTileMapOverlayItem(Item tcTileMapOverlayItem){
		if (null == tcTileMapOverlayItems) {
			tcTileMapOverlayItems = new ArrayList<Item>();
        }
		tcTileMapOverlayItems.add(tcTileMapOverlayItem);
		refresh();
	}
	
	public void addTCTileMapOverlayItems(ArrayList<Item> tcTileMapOverlayItem){
		if (null == tcTileMapOverlayItems) {
			tcTileMapOverlayItems = new ArrayList<Item>();
        }
		tcTileMapOverlayItems.addAll(tcTileMapOverlayItem);
		refresh();
	}
	
	/**
	 * Out-of-range positions throw from ArrayList.get.
	 */
	public Item getTCTileMapOverlayItem(int position){
		if(null != tcTileMapOverlayItems){
			return tcTileMapOverlayItems.get(position);
		}
		return null;
	}
	
	public void removeTCTileMapOverlayItem(int position){
		if(null != tcTileMapOverlayItems){
			// Out-of-range positions throw from ArrayList.remove, and no redraw happens.
			tcTileMapOverlayItems.remove(position);
			refresh();
		}
	}
	
	public void removeTCTileMapOverlayItem(TCTileMapOverlayItem item){
		if(null != item && null != tcTileMapOverlayItems){
			tcTileMapOverlayItems.remove(item);
			refresh();
		}
	}
	
	/**
	 * Returns null, not an empty iterator, when no list exists.
	 */
	public Iterator<Item> iterator(){
		return (null != tcTileMapOverlayItems) ? tcTileMapOverlayItems.iterator() : null;
	}
	
	public void clear(){
		if(null != tcTileMapOverlayItems){
			tcTileMapOverlayItems.clear();
			refresh();
		}
        System.gc();//执行垃圾回收
        System.runFinalization();
	}

	@Override
	protected void onAdd2TCTileMap(TCTileMap map) {
		this.tcTileMap = map;
	}

	/**
     * 实际的绘制函数(TCTileMap的draw被调用时会回调用)
     */
	@Override
	protected void draw(Canvas canvas) {
        if (tcTileMap == null || tcTileMapOverlayItems == null) {
            return;
        }
        
        // Hidden or off-screen items still call getScreenRect with false. That call creates the
        // rect if needed but keeps its old bounds.
        for(Item item : tcTileMapOverlayItems){
        	Point point = item.getPoint();
        	//若在视图范围内可绘制
        	if(item.isVisible() && tcTileMap.isMapPointInScreen(point.x, point.y)){
        		canvas.drawBitmap(item.getDrawer(), null, item.getScreenRect(tcTileMap, true), paint);
        	}else{
        		item.getScreenRect(tcTileMap,false);//更新rect
        	}
        }
    }

	@Override
	protected void onRemoveFromTCTileMap(TCTileMap map) {
		// Detaching also empties the item list and requests one last redraw while the map is still
		// set.
		this.clear();
		this.tcTileMap = null;
	}

	/**
     * TCTileMapView被触碰屏幕时，一般被TCTileMapView的onTouchEvent回调用(由父类抽象表明)<br>
     * 不能直接继承此方法，点击事件应重载{@link #onItemTap}
     */
	@Override
    boolean onClick(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        
        if(null != tcTileMapOverlayItems){
        	// Items are tested in list order and the first visible hit wins, so where rects
        	// overlap, earlier items take the tap.
        	for(int i=0; i<tcTileMapOverlayItems.size(); i++){
        		TCTileMapOverlayItem item = tcTileMapOverlayItems.get(i);
        		if(item.isVisible() && item.isInOverlayItem(x, y)){
        			onItemTap(i); //触发点击事件
        			return true;
                }
        	}
        }
        return false;
    }
	
	
	/**
	 * Receives the list index of the tapped item; it does nothing unless a subclass overrides it.
	 */
	protected void onItemTap(int index) {
		//默认空实现，子类重写以处理点击事件的回调
    }
}
