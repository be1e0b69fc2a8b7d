// A pixel position (x, y), as handed back by MandelBoard.ptToPx
class IntDim {
    int x, y;

    public IntDim(int x, int y) {
        this.x = x;
        this.y = y;
    }
    public int getX() {
        return x;
    }
    public int getY() {
        return y;
    }
}
