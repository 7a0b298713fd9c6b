/*
 * Holds a chart's starting x and y, point count and spacing between points; it has only setters,
 * so none of these values are read back through this class.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

/**
 * 表示图表布局的类。
 * 
 */
public final class ChartLayout
{
  /**
   * 图初始绘制位置的 x 坐标
   */
  private float originX;

  /**
   * 图初始绘制位置的 y 坐标
   */
  private float originY;

  /**
   * 数据点数量
   */
  private int count;

  /**
   * 每个数据点之间的间距
   */
  private float step;

  public void setOriginX(float originX)
  {
    this.originX = originX;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public void setOriginY(float originY)
  {
    this.originY = originY;
  }

  public void setStep(float step)
  {
    this.step = step;
  }
}
