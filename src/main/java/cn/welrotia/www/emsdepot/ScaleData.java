/*
 * Plain data holder for a weight value and an iEnd field that starts at -1.
 */
package cn.welrotia.www.emsdepot;

public class ScaleData {
    int iEnd = -1;
    double fWeight = 0.0;
}
