package com.qozix.tileview.tiles;

/**
 * Stand-in for TileView's Tile (not served): one tile's column, row and the data (URL template) of its level.
 */
public class Tile {
    private final int column, row;
    private final Object data;

    public Tile(int column, int row, Object data) {
        this.column = column;
        this.row = row;
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }
}
