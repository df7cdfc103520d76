/*
 * Thin static logging facade over one log4j logger: the level methods prefix the message with
 * "[tag] " and route it through the private log method, whose include flag and level decide
 * between logger.error, logger.info and a timestamped line on standard output. Formatting uses
 * String.format with the caller's arguments, and the byte, list and parameter helpers turn values
 * into text first.
 */
package cn.dradaria.framework.util;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class Trace {
	
	private static final Logger logger = Logger.getLogger(""); 
	
	/**
	 * Passed as the include flag by log(type, ...), while logTrace passes its negation.
	 */
	private static final boolean IF_PRINT_I = true;
	private static final boolean IF_PRINT_DETAIL = false; 
			
	private static final boolean IF_PRINT_DETAIL_TIME = false; 

	
	public static boolean ifPrintDetail (){
		return IF_PRINT_DETAIL;
	}

    public static final int E = 0;
    public static final int I = 1;
    public static final int W = 2; 
    public static final int V = 3;

	
	public static void v(String tag, String format, Object...obj) {
		log(V, tag, String.format(format, obj));
	}	

	/**
	 * The blank line goes out before the message. With arguments, the fully formatted text is
	 * re-passed through "%s" so that any '%' produced by the arguments is not parsed a second time
	 * by v.
	 */
	public static void b(String tag, String format, Object...obj) {
		print("");
		
		if(obj.length==0){
			v(tag, format);
		}else{
			v(tag, "%s", String.format(format, obj));			
		}
	}

	public static void end(String tag, String format, Object...obj) {			
		if(obj.length==0){
			v(tag, format);
		}else{		
			v(tag, "%s", String.format(format, obj));			
		}
		
		print("");
	}

	public static void e(String tag, String format, Object...obj) {
		log(E, tag, String.format(format, obj));
	}
	
	public static void e2(String tag, String format, Object...obj) {
		logTrace(E, tag, String.format(format, obj));
	}



	public static void i(String tag, String content) {
		log(I, tag, content);		
	}
	
	public static void i(String tag, String format, Object...obj) {
		log(I, tag, String.format(format, obj));
	}

	/*
	 * byte[] => String
	 */
	public static void i (String tag, String title, byte[] byteContent){
		// For bytes {1, -2, 3} this builds "{ 1, -2, 3 }", and an empty array gives "{  }". The
		// title is prepended without a separator.
		String text = "{ ";  
		for (int i=0; i<byteContent.length; i++){			
			text += byteContent[i];				
			if (i != byteContent.length-1)				
				text += ", "; 				
		}
		text += " }";  
		
		 log(I, tag, title+text);		
	}
	

	public static void detail(String tag, String format, Object...obj) {	        
	}
	
    public static void detailTime (String tag, String format, Object...obj) {	        
	}
	
	private static String log(boolean include, int type, String tag, String content) {	
		content = "["+tag+"]"+" "+content;
        Timestamp time = new Timestamp(new Date().getTime());        
        
        String contentWithTime = content + "  ["+time.toString()+"]";   
        		
        if(type == E || type == V){
            if(include){
                if(type == E){
                	logger.error(content);
                }else{
                	logger.info(content);
                }
            }
        }else{
        	if(include){
        		logger.info(content);
        	}else{
            	logI(contentWithTime);
            }
        }
        return content;
    }
    
    private static String log(int type, String tag, String content) {
        return log(IF_PRINT_I, type, tag, content);
    }
    
    private static String logTrace(int type, String tag, String content) {
    	return log(!IF_PRINT_I, type, tag, content);
    } 
    


    private static void logI(String content) {    	
    	System.out.print(content);
        System.out.println();
    }
    
    private static void logE(String content) { 
    	System.err.print(content);
        System.err.println();
    }

	public static void print(String message) {
		logger.info(message);
	}
	
	/**
	 * Logs the size, then every element as "byte[i]=v, " on one line with a trailing separator,
	 * then an empty line.
	 */
	public static void print(byte[] bytes) {		
		logger.info("Bytes's size="+bytes.length);		
		String text = "";
		for (int i=0; i<bytes.length; i++){
			text += "byte["+i+"]="+bytes[i]+", ";			
		}
		logger.info(text);
		logger.info("");
	}
	
	public static void printDetail (String message){
	}
	
	/**
	 * ("a", null) yields "a, null, ", where every entry, including the last, is followed by ", ",
	 * and no arguments yield "".
	 */
	public static String getParamString (String... strs){
		String strPara = "";
		for (int i=0; i<strs.length; i++){							
			strPara += (strs[i]==null)?"null":strs[i];			
			strPara += ", ";				
		}
		
		return strPara;
	}
	
	public static void printParam (String...strs){		
		print(getParamString(strs));
	}
	
	/**
	 * Logs each element on its own line, and a null element throws NullPointerException from
	 * toString.
	 */
	public static <T> void print (List<T> list){
		for (int i=0; i<list.size(); i++){
			Trace.print(list.get(i).toString());
		}	
	}
	
    /**
     * test
     */
	public static void main(String[] args){		
		// Demo run, with one info line and one error line formatted with a quoted argument.
		Trace.i("Test Log", "Hello world.");
		
		String err = "RunningTime Exception";	
		Trace.e("Test Log", "I am a exception=\"%s\".", err);
		
		
	}

}// EOF Trace
