/*
 * Pulls values out of XML-like text by plain string searching. ParseXMLValue returns the text of
 * the first element with a given name, and the other ParseXML methods build on it to read a
 * name=value pair, an int or a double. The String2 helpers give 0 when the text does not parse.
 */
package cn.welrotia.www.emsdepot;

public class xParser {
    /**
     * Tries the plain opening tag, then the tag name followed by a space, skips to the next >, and
     * reads up to the closing tag. For mark w in <w a='1'> 12 </w>, the > is at 8 and the closing
     * tag at 13; the text is trimmed to 12, length 2. Missing tags, empty text or a length out of
     * range give an empty string.
     */
    public static String ParseXMLValue(String vcMark,String vcIn,int viMinLen,int viMaxLen,boolean vbTrim) {
        String S="<";
        S+=vcMark;
        S+=">";
        char C='>';

        int ib=vcIn.indexOf(S);
        if(ib<0) {
            S="<";
            S+=vcMark;
            S+=" ";
            ib=vcIn.indexOf(S);
        }
        if(ib<0) return ""; else ib=vcIn.indexOf(C,ib+vcMark.length()+1);
        if(ib<0) return "";
        ib++;
        S="</";
        S+=vcMark;
        S+=">";
        int ie=vcIn.indexOf(S,ib);
        if(ie<0) return "";
        int l=ie-ib;
        if(l <= 0) return "";
        S=vcIn.substring(ib,ie);
        if(vbTrim) S=S.trim();
        l=S.length();
        if(l<viMinLen || l>viMaxLen) return "";
        return S;
    }

    /**
     * Looks for vcName followed by "=" inside the element's trimmed content. A quoted value runs
     * to the matching quote; an unquoted one runs to the next space or the end.
     */
    public static String ParseXMLProperty(String vcMark,String vcName,String vcIn,int viMinLen,int viMaxLen) {
        // The length limits apply to the whole content, not to the value returned.
        String S=ParseXMLValue(vcMark,vcIn,viMinLen,viMaxLen,true);
        if(S=="") return "";
        String vc=vcName;
        vc+="=";
        int ib=S.indexOf(vc);
        if(ib<0) return "";
        ib+=vc.length();
        char C=(ib<S.length())?S.charAt(ib):' ';
        // Without a quote, a space ends the value: for content id=7 x=2 and name id, the result is
        // 7.
        if((C=='\'') || (C=='"'))ib++; else C=' ';
        S=S.substring(ib);
        ib=S.indexOf(C);
        return (ib<0)? S: S.substring(0,ib);
    }

    public static int ParseXMLValueInt(String vcMark,String vcIn,int viDefault) {
        // Content over 10 characters, or text that fails to parse, keeps viDefault; the double
        // version allows 30.
        String S=ParseXMLValue(vcMark,vcIn,1,10,true);
        if(S!="")
            try{
                viDefault=Integer.parseInt(S);
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
        return viDefault;
    }
    public static double ParseXMLValueDouble(String vcMark,String vcIn,double vfDefault) {
        String S=ParseXMLValue(vcMark,vcIn,1,30,true);
        if(S!="")
            try{
                vfDefault=Double.parseDouble(S);
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
        return vfDefault;
    }

    public static int String2Int(String vcData) {
        int iRet=0;
        try {
        // Text such as 12a leaves the result at 0.
        iRet=(vcData=="")?0:Integer.parseInt(vcData);
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return iRet;
    }
    public static double String2Double(String vcData) {
        double fRet=0;
        if(vcData!="")
            try{
                fRet=Double.parseDouble(vcData);
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
        return fRet;
    }

}
