package app.callbacks;

/**
 * Width and height are floats, so sizes may be fractional.
 */
public interface Dimensions {

    /**
     * 获取宽度
     * @return  宽度
     */
    float getWidth();

    /**
     * 获取高度
     * @return 高度
     */
    float getHeight();
}
