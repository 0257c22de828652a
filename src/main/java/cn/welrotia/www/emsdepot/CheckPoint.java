/*
 * Plain holder for seven text values describing one checkpoint; the fields are package-private and
 * set together by the full constructor, or left null by the empty one.
 */
package cn.welrotia.www.emsdepot;

public class CheckPoint {
    public CheckPoint(){}

    public CheckPoint( String sName,String sNameE,String sNext,String sPlace,String sPlaceE,String sLinkMan,String sPhone ){
        this.sName = sName;
        this.sNameE = sNameE;
        this.sNext = sNext;
        this.sPlace = sPlace;
        this.sPlaceE = sPlaceE;
        this.sLinkMan = sLinkMan;
        this.sPhone = sPhone;
    }

    String sName;
    String sNameE;
    String sNext;
    String sPlace;
    String sPlaceE;
    String sLinkMan;
    String sPhone;
}
