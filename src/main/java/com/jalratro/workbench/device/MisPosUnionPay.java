/*
 * Drives a payment terminal through one exported function of a native Windows library, called
 * through JNative with a fixed-width request block and a fixed-width response block. Each
 * operation allocates both blocks, padding each field with spaces or zeros. It writes the machine
 * id, seller number and a two-character transaction code, then invokes the native function and
 * checks its int return and the two-character response code. Pay, cancel and refund also copy
 * CARD_NUM, PAY_VAL, REF_NUM and SWF_NUM into the caller's map. Any failure ends as text in
 * errorMessage and a false return, with both blocks disposed in finally; the blocks and decoded
 * values are instance fields that each operation replaces.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.misc.basicStructures.HWND;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlock;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;
import org.xvolks.jnative.util.User32;

/**
 * An instance is configured by loadProperties and then reused; every operation takes its codes and
 * field layout from the constructor's tables, and its machine id and seller number from terminalId
 * or the consumer environment at call time.
 */
public class MisPosUnionPay implements MisPos {
	/**
	 * Both are copied from the "id" and "device_name" properties and stay null until
	 * loadProperties runs.
	 */
	private String id;
	private String name;
	
	/**
	 * Request-side fields receive the padding strings written by newRequestBuffer, and machineId
	 * and sellerNum are then overwritten by fillMachineAndSeller; response-side fields receive the
	 * trimmed text read back after a call.
	 */
	private String machineId;
	private String sellerNum;
	private String txCode;
	private String payAmount;
	private String cancelCode;
	private String refundCode;
	private String reserved12;
	private String reserved6;
	private String signOutCode;
	private String lrc;
	private String responseCode;
	private String signInCode;
	private String payCode;
	private String reserved15;
	private String errorMsg;
	private String reserved8;
	private String queryBalanceCode;
	private String reserved6b;
	private String reprintCode;
	private String reserved8b;
	private String settleCode;
	private String reprintSettleCode;
	private String reserved4;
	private String reserved4b;
	private String reserved6c;
	private String reserved6d;
	private String reserved3;
	private String refNum;
	private String cardNum;
	private String swfNum;
	private String payVal;
	
	   
    /**
     * Widths in bytes of each field; initOffsets and the two length methods derive every position
     * from these, so a width change moves every later field.
     */
    private int machineIdLength;
    private int sellerNumLength;
    private int txCodeLength;
    private int payAmountLength;
    private int reserved8Length;
    private int reserved12Length;
    private int reserved6Length;
    /**
     * Width of the lrc field at the end of the request block, and also the number of characters
     * randomDigits produces.
     */
    public int lrcToMisLength;
    private int responseCodeLength;
    private int reserved4Length;
    private int cardNumLength;
    private int swfNumLength;
    private int payValLength;
    private int errorMsgLength;
    private int reserved15Length;
    private int reserved8bLength;
    private int reserved6bLength;
    private int reserved4bLength;
    private int reserved6cLength;
    private int refNumLength;
    private int reserved6dLength;
    private int reserved3Length;

    /**
     * Two separate layouts, each starting at 0: the first eight offsets index the request block
     * and the rest index the response block.
     */
    private int machineIdOffset;
    private int sellerNumOffset;
    private int txCodeOffset;
    private int payAmountOffset;
    private int reserved8Offset;
    private int reserved12Offset;
    private int reserved6Offset;
    private int lrcOffset;
    private int responseCodeOffset;
    private int reserved4Offset;
    private int cardNumOffset;
    private int swfNumOffset;
    private int payValOffset;
    private int errorMsgOffset;
    private int reserved15Offset;
    private int reserved8bOffset;
    private int reserved6bOffset;
    private int reserved4bOffset;
    private int reserved6cOffset;
    private int refNumOffset;
    private int reserved6dOffset;
    private int reserved3Offset;
    
    /**
     * Native blocks for the current call; each operation replaces them at its start and disposes
     * them in its finally block.
     */
    private Pointer requestBuffer = null;
    private Pointer responseBuffer = null;
    
    /**
     * All flags start false and are switched on only by loadProperties; the operations below do
     * not check them.
     */
    private boolean needPrint = false;		//打印凭条
    private boolean signInAllowed = false; 			//签到
    private boolean signOutAllowed = false;			//签退
    private boolean payAllowed = false;				//消费
    private boolean cancelAllowed = false;			//撤销
    private boolean refundAllowed = false;			//退货
    private boolean queryBalanceAllowed = false;	//余额查询
    private boolean settleAllowed = false;			//结帐
    private boolean reprintLastAllowed = false;		//补打上张交易凭条
    private boolean reprintAppointedAllowed = false;//补打任意交易凭条
    private boolean reprintSettleAllowed = false;	//重打印结算冲销
    /**
     * When set and non-empty, takes precedence over the MACHINE_ID environment value as the
     * machine id.
     */
    private String  terminalId;

    /**
     * Loaded once when the class initialises, from a bundle named after this package plus
     * ".MisPosRes"; if it cannot be found, getBundle throws MissingResourceException and the class
     * fails to initialise.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(MisPosUnionPay.class. getPackage().getName() + ".MisPosRes");
    
    /**
     * initLengths has to run before initOffsets, because every offset is a sum of lengths; in the
     * reverse order all lengths would still be 0 and every offset would come out 0.
     */
    public MisPosUnionPay() {
        initLengths();
        initOffsets();
        initCodes();
    }
    /**
     * Each code fits the two-byte transaction-code field; reprintLast and reprintAppointed share
     * "04" and differ only in whether a trace number is written, and signOutCode is the empty
     * string.
     */
    private void initCodes(){
    	this.signInCode          = "05";
    	this.signOutCode         = "";
        this.payCode             = "00";
        this.cancelCode          = "01";
        this.refundCode          = "02";
        this.queryBalanceCode    = "03";
        this.reprintCode         = "04";
        this.settleCode          = "06";
        this.reprintSettleCode   = "07";
    }
    /**
     * Request fields total 59 bytes (8+8+2+12+8+12+6+3), and response fields total 144 bytes.
     */
    private void initLengths(){
        this.machineIdLength                = 8;
        this.sellerNumLength                = 8;
        this.txCodeLength                   = 2;
        this.payAmountLength                = 12;
        this.reserved8Length                = 8;
        this.reserved12Length               = 12;
        this.reserved6Length                = 6;
        this.lrcToMisLength                 = 3;
        this.responseCodeLength             = 2;
        this.reserved4Length                = 4;
        this.cardNumLength                  = 20;
        this.swfNumLength                   = 6;
        this.payValLength                   = 12;
        this.errorMsgLength                 = 40;
        this.reserved15Length               = 15;
        this.reserved8bLength               = 8;
        this.reserved6bLength               = 6;
        this.reserved4bLength               = 4;
        this.reserved6cLength               = 6;
        this.refNumLength                   = 12;
        this.reserved6dLength               = 6;
        this.reserved3Length                = 3;

    }

    /**
     * Worked request layout: machineId 0, sellerNum 8, txCode 16, payAmount 18, reserved8 30,
     * reserved12 38, reserved6 50, lrc 56. Response layout: responseCode 0, reserved4 2, cardNum
     * 6, swfNum 26, payVal 32, errorMsg 44, reserved15 84, reserved8b 99, reserved6b 107,
     * reserved4b 113, reserved6c 117, refNum 123, reserved6d 135, reserved3 141.
     */
    private void initOffsets(){
        this.machineIdOffset = 0;
        this.sellerNumOffset = this.machineIdOffset + this.machineIdLength;
        this.txCodeOffset    = this.sellerNumOffset + this.sellerNumLength;
        this.payAmountOffset = this.txCodeOffset + this.txCodeLength;
        this.reserved8Offset = this.payAmountOffset + this.payAmountLength;
        this.reserved12Offset= this.reserved8Offset + this.reserved8Length;
        this.reserved6Offset = this.reserved12Offset + this.reserved12Length;
        this.lrcOffset       = this.reserved6Offset + this.reserved6Length;
        this.responseCodeOffset=0;
        this.reserved4Offset =this.responseCodeOffset + this.responseCodeLength;
        this.cardNumOffset   =this.reserved4Offset + this.reserved4Length;
        this.swfNumOffset    =this.cardNumOffset + this.cardNumLength;
        this.payValOffset    =this.swfNumOffset+this.swfNumLength;
        this.errorMsgOffset  =this.payValOffset+this.payValLength;
        this.reserved15Offset=this.errorMsgOffset+this.errorMsgLength;
        this.reserved8bOffset=this.reserved15Offset+this.reserved15Length;
        this.reserved6bOffset=this.reserved8bOffset+this.reserved8bLength;
        this.reserved4bOffset=this.reserved6bOffset+this.reserved6bLength;
        this.reserved6cOffset=this.reserved4bOffset+this.reserved4bLength;
        this.refNumOffset	 =this.reserved6cOffset+this.reserved6cLength;
        this.reserved6dOffset=this.refNumOffset+this.refNumLength;
        this.reserved3Offset =this.reserved6dOffset+this.reserved6dLength;
    }
    /**
     * Padding helper; spaces(3) returns three spaces, and a length of 0 or less returns the empty
     * string.
     */
    private String spaces(int length){
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buf.append(" ");
        }
        return buf.toString();
    }

    /**
     * Same as spaces but with the character '0'; zeros(12) gives the blank amount "000000000000".
     */
    private String zeros(int length){
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buf.append("0");
        }
        return buf.toString();
    }
    
    /**
     * Copies length bytes from responseBuffer starting at offset, decodes them with the platform
     * default charset and trims surrounding whitespace. A field left as padding therefore reads as
     * "", and an all-zero field such as payVal stays "000000000000".
     */
    private String readString(int offset,int length) throws NativeException{
    	String unicodeString = "";
    	byte[] bytes = new byte[length];
    	for(int i = 0;i<length;i++){
    		// Reads byte by byte at offset + i, so the caller must keep offset + length within
    		// responseLength().
    		bytes[i] = responseBuffer.getAsByte(i+offset);
    	}
    	return new String(bytes).trim();
    }
    
    /**
     * 59 bytes of fields plus 5 extra bytes, giving a 64-byte block.
     */
    private int requestLength(){
        return this.machineIdLength+this.sellerNumLength+this.txCodeLength+
                this.payAmountLength+this.reserved8Length+this.reserved12Length+
                this.reserved6Length+this.lrcToMisLength +5;
    }

    /**
     * Sums the same widths as the response layout in a different order: 144 bytes of fields plus 5
     * extra bytes makes 149.
     */
    private int responseLength(){
        return this.responseCodeLength+this.reserved4Length+this.cardNumLength+
                this.swfNumLength+this.refNumLength+
                this.errorMsgLength+this.reserved15Length+this.payValLength+this.reserved8bLength+
                this.reserved6bLength+this.reserved4bLength+this.reserved6cLength+
                this.reserved6dLength+this.reserved3Length+5;
    }
    /**
     * Allocates the request block and fills every field with its padding, also storing that
     * padding in the matching instance fields. This resets machineId and sellerNum, so it has to
     * be called before fillMachineAndSeller, or the values read there would be replaced by spaces.
     */
    private Pointer newRequestBuffer() throws NativeException {
        MemoryBlock block = MemoryBlockFactory.createMemoryBlock(requestLength());
        Pointer pointer = new Pointer(block);

        pointer.setStringAt(this.machineIdOffset,machineId = spaces(this.machineIdLength));

        pointer.setStringAt(this.sellerNumOffset, sellerNum = spaces(this.sellerNumLength));
        pointer.setStringAt(this.txCodeOffset, txCode = spaces(this.txCodeLength));
        pointer.setStringAt(this.payAmountOffset, payAmount = zeros(this.payAmountLength));
        pointer.setStringAt(this.reserved8Offset, reserved8 = zeros(this.reserved8Length));
        pointer.setStringAt(this.reserved12Offset, reserved12 = zeros(this.reserved12Length));
        pointer.setStringAt(this.reserved6Offset, reserved6 = zeros(this.reserved6Length));
        pointer.setStringAt(this.lrcOffset, lrc = zeros(this.lrcToMisLength));
        
        return pointer;
    }
    
    /**
     * Pre-fills the response block so that any field the native call leaves untouched reads back
     * as blank, or as zeros for payVal and reserved3; the matching instance fields receive the
     * same padding.
     */
    private Pointer newResponseBuffer() throws NativeException {
        MemoryBlock block = MemoryBlockFactory.createMemoryBlock(responseLength());
        Pointer pointer = new Pointer(block);

        pointer.setStringAt(this.responseCodeOffset, responseCode = spaces(this.responseCodeLength));
        pointer.setStringAt(this.reserved4Offset, reserved4 = spaces(this.reserved4Length));     
        pointer.setStringAt(this.cardNumOffset, cardNum = spaces(this.cardNumLength));
        pointer.setStringAt(this.swfNumOffset, swfNum = spaces(this.swfNumLength));
        pointer.setStringAt(this.payValOffset, payVal = zeros(this.payValLength));
        pointer.setStringAt(this.errorMsgOffset, errorMsg = spaces(this.errorMsgLength));
        pointer.setStringAt(this.reserved15Offset, reserved15 = spaces(this.reserved15Length));
        pointer.setStringAt(this.reserved8bOffset, reserved8b = spaces(this.reserved8bLength));        
        pointer.setStringAt(this.reserved6bOffset, reserved6b = spaces(this.reserved6bLength));
        pointer.setStringAt(this.reserved4bOffset, reserved4b = spaces(this.reserved4bLength));        
        pointer.setStringAt(this.reserved6cOffset, reserved6c = spaces(this.reserved6cLength));       
        pointer.setStringAt(this.refNumOffset, refNum = spaces(this.refNumLength));        
        pointer.setStringAt(this.reserved6dOffset, reserved6d = spaces(this.reserved6dLength));        
        pointer.setStringAt(this.reserved3Offset, reserved3 = zeros(this.reserved3Length));       
        return pointer;
    }
    
    
    /**
     * Builds lrcToMisLength characters, each from a fresh Random's nextInt(9), so every digit is 0
     * to 8; with a length of 3 a result looks like "507".
     */
    private String randomDigits(){
    	StringBuffer buf = new StringBuffer();
        for(int i = 0;i<this.lrcToMisLength;i++){
        	buf.append(new Random().nextInt(9));
        }
        return buf.toString();
    }

    /**
     * Picks the machine id and seller number and rejects values wider than their 8-byte fields,
     * using the bundle message with the value filled in. If either value is null, the length check
     * throws NullPointerException, which the calling operation catches and reports like any other
     * failure.
     */
    private void fillMachineAndSeller(HashMap<String, Object> misPos) throws Exception{
    	if(terminalId != null && !terminalId.equals("")){
    		machineId = terminalId;
    	}else{
    		machineId = (String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
    	}
        sellerNum = (String)Consumer.getDefaultConsumer().getEnv("USER_NUMBER");
        if(machineId.length()>this.machineIdLength){
        	throw new Exception(MessageFormat.format(
                    bundle.getString("MSG_MIS_POS_MACHIEID_IS_WRONG"), machineId));
        }
        if(sellerNum.length()>this.sellerNumLength){
        	throw new Exception(MessageFormat.format(
                    bundle.getString("MSG_MIS_POS_SELLER_NUM_IS_WRONG"), sellerNum));
        }

    }
    /**
     * Starts a background thread that looks up a top-level window by exact title up to 2000 times
     * and, on the first hit, activates it and brings it to the foreground. The native invoke
     * blocks the calling thread, so the lookup has to run on its own thread while the call is in
     * progress.
     */
    private void bringWindowToFront(final String windowName){
    	Thread t = new Thread(){
    		public void run(){
    			for(int i = 0;i<2000;i++){
    				Object instance = null;
    				try {
    					HWND window = User32.FindWindow(null,windowName);
    					// The handle is compared by its string form; "0" means no window with that
    					// title was found on this attempt.
    					if(!window.getValueAsString().equals("0")){
							User32.SetActiveWindow(window);
							User32.SetForegroundWindow(window);
							break;
    					}
    				} catch (Exception e) {
						// A failed lookup is printed and the loop moves on to the next attempt
						// rather than stopping.
						e.printStackTrace();
					}
                } 
            }
        }; 
    	t.start();


    }
	/**
	 * Each flag can only be switched on here; a later call with the property false or missing
	 * leaves an earlier true in place.
	 */
	@Override
	public void loadProperties(Properties properties) {
		id = properties.getProperty("id");
		name = properties.getProperty("device_name");
		if (BoolStr.getBoolean(properties.getProperty("needPrint"))){
			needPrint = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canSignIn"))){
			signInAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canSignOut"))){
			signOutAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canPay"))){
			payAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canCancel"))){
			cancelAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canRefund"))){
			refundAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canQueryBalance"))){
			queryBalanceAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canSettleAccounts"))){
			settleAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canReprintLast"))){
			reprintLastAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canReprintAppointed"))){
			reprintAppointedAllowed = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canReprintLastsettleAccountsBill"))){
			reprintSettleAllowed = true;
		}
		// A missing or empty terminalId makes fillMachineAndSeller fall back to the MACHINE_ID
		// environment value.
		terminalId = properties.getProperty("terminalId");
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Cancel sends cancelCode "01" with no amount, so payAmount keeps its twelve zeros, and on
	 * success returns the card, amount and reference fields the terminal wrote. response.value
	 * must already hold a map, because it is filled here, not created.
	 */
	@Override
	public boolean cancel(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {   
			// Both blocks are built before fillMachineAndSeller, which depends on that order as
			// described at newRequestBuffer.
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, cancelCode);			
			// A new binding is made on each call; parameter 0 is the request block, parameter 1
			// the response block, and the result is read as an int.
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 
			jn.setRetVal(Type.INT);
            // The window search starts just before invoke so that it is already running while the
            // native call blocks this thread.
            bringWindowToFront("ums110211");
			jn.invoke();

			// A zero return only means the call completed; the outcome of the transaction is the
			// response code checked next.
			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				// "00" is the only response code treated as success; any other code, including a
				// blank field, takes the error branch.
				if (responseCode.equals("00")){
					cardNum = readString(cardNumOffset,cardNumLength);
					response.value.put("CARD_NUM", cardNum);
					
					payVal = this.readString(payValOffset,payValLength);
					// The 12-digit amount is in hundredths: "000000001234" becomes 1234, and
					// dividing by 100 at scale 2 gives 12.34. Text that is not a number makes the
					// BigDecimal constructor throw, which is reported through errorMessage.
					response.value.put("PAY_VAL", new BigDecimal(payVal).divide(new BigDecimal(100),2,BigDecimal.ROUND_HALF_UP));
					
					refNum = this.readString(refNumOffset,refNumLength);	
					response.value.put("REF_NUM", refNum);
					
					swfNum = this.readString(swfNumOffset,swfNumLength);	
					response.value.put("SWF_NUM", swfNum);
					
					return true;               			
				}else{
					// On a rejected transaction, the 40-byte error text at offset 44 becomes the
					// message reported to the caller.
					throw new Exception(readString(errorMsgOffset,errorMsgLength));       			
				}
			}else{
            	// A non-zero return from the native function is reported with a localized message
            	// rather than any text from the response block.
            	throw new Exception(bundle.getString("MSG_MIS_CANCEL_FAILUER"));
            }
        } catch (Exception e) {
            // Every failure in the try block, including the checks in fillMachineAndSeller, ends
            // here, writes its text into errorMessage and leads to the false at the end.
            ExceptionFormat.format(e, errorMessage);
        } finally {
        	// Runs after both the success return and the catch. If the first dispose throws, the
        	// second block is not disposed.
        	try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
				
        	} catch (NativeException e) {
				ExceptionFormat.format(e, errorMessage);
				// A return inside finally replaces any pending result, so a disposal failure turns
				// a successful true into false and writes its own message into errorMessage.
				return false;
			}
        }
		return false;
	}

	/**
	 * Same flow as cancel, except that the request also carries the amount taken from misPos.
	 */
	@Override
	public boolean pay(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {   		
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, payCode);			
			// PAY_VAL must be a BigDecimal; 12.34 times 100 is 1234.00, and setScale(0) gives
			// "1234". A value with a nonzero third decimal, such as 12.345, makes setScale(0)
			// throw ArithmeticException, which is reported as a failure. When PAY_VAL is absent,
			// payAmount keeps the twelve zeros set by newRequestBuffer.
			if(misPos.get("PAY_VAL")!=null) 
                payAmount = ((BigDecimal)(misPos.get("PAY_VAL"))).multiply(new  BigDecimal(100)).setScale(0).toString();
            // Right-aligns the amount inside the 12-byte field: "1234" is written at 18 + 12 - 4 =
            // 26, so the field reads "000000001234" with the leading zeros from the pre-fill. This
            // relies on the cents string being at most 12 characters.
            requestBuffer.setStringAt(this.payAmountOffset+this.payAmountLength-payAmount.length(),
                    payAmount);
			
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 	   		
			
			jn.setRetVal(Type.INT);

			bringWindowToFront("ums110211");
			jn.invoke();
			
			// Success and error handling match cancel; the copied PAY_VAL is the amount the
			// terminal reports back, not the amount sent.
			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				if (responseCode.equals("00")){
					cardNum = readString(cardNumOffset,cardNumLength);
					response.value.put("CARD_NUM", cardNum);
					
					payVal = this.readString(payValOffset,payValLength);
					response.value.put("PAY_VAL", new BigDecimal(payVal).divide(new BigDecimal(100),2,BigDecimal.ROUND_HALF_UP));
					
					refNum = this.readString(refNumOffset,refNumLength);	
					response.value.put("REF_NUM", refNum);
					
					swfNum = this.readString(swfNumOffset,swfNumLength);	
					response.value.put("SWF_NUM", swfNum);

					return true;    
				}else{
					throw new Exception(readString(errorMsgOffset,errorMsgLength));       			
				}

			}else{
				// Like cancel, a non-zero native return gives a localized message specific to
				// payment.
				throw new Exception(bundle.getString("MSG_MIS_PAY_FAILUER"));
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
        
        } finally {
			try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
				
			} catch (NativeException e) {
				ExceptionFormat.format(e, errorMessage);
				return false;
			}
        }    	    
		return false;
	}

	/**
	 * Sends queryBalanceCode "03" and reports success or failure only; no response field is copied
	 * into response.value.
	 */
	@Override
	public boolean queryBalance(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {   
            
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, queryBalanceCode);			
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 
			jn.setRetVal(Type.INT);
            bringWindowToFront("ums110211");
			jn.invoke();

			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				// On success the method returns without reading any field beyond the response
				// code.
				if (responseCode.equals("00")){
					return true; 
				}else{
					throw new Exception(readString(errorMsgOffset,errorMsgLength));        			
				}
			}else{
            	throw new Exception(bundle.getString("MSG_MIS_QUERY_BALANCE_FAILUER"));
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
        } finally {
			try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
					
			} catch (NativeException e) {
				ExceptionFormat.format(e, errorMessage);
				return false;
			}
        }  
        return false;
	}

	/**
	 * Sends refundCode "02" with the amount field left at zeros, and on success copies the same
	 * four values as pay and cancel.
	 */
	@Override
	public boolean refund(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {   
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, refundCode);			
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 	   		
			
			jn.setRetVal(Type.INT);
            bringWindowToFront("ums110211");
			jn.invoke();
			
			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				if (responseCode.equals("00")){
					cardNum = readString(cardNumOffset,cardNumLength);
					response.value.put("CARD_NUM", cardNum);
					
					// The amount returned by the terminal is converted from hundredths in the same
					// way as in pay, for example "000000005000" becomes 50.00.
					payVal = this.readString(payValOffset,payValLength);
					response.value.put("PAY_VAL", new BigDecimal(payVal).divide(new BigDecimal(100),2,BigDecimal.ROUND_HALF_UP));
					
					refNum = this.readString(refNumOffset,refNumLength);	
					response.value.put("REF_NUM", refNum);
					
					swfNum = this.readString(swfNumOffset,swfNumLength);	
					response.value.put("SWF_NUM", swfNum);
					return true;            			
				}else{
					throw new Exception(readString(errorMsgOffset,errorMsgLength));          			
				}
			}else{
				throw new Exception(bundle.getString("MSG_MIS_REFUND_FAILUER"));
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
        
        } finally {
			try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
				
			} catch (NativeException e) {
				ExceptionFormat.format(e, errorMessage);
				return false;
			}
        }    
		return false;
	}

	/**
	 * Asks the user for a trace number before anything else, then sends reprintCode "04" with that
	 * number in the reserved6 field.
	 */
	@Override
	public boolean reprintAppointed(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {   
			String oldTraceNumber = JOptionPane.showInputDialog(
            		bundle.getString("MSG_MIS_POS_INPUT_OLDTRACENUM"));
			// A cancelled dialog returns null, and blank input counts the same; either aborts with
			// the localized reprint-cancel message before new blocks are allocated or the library
			// is called.
			if(oldTraceNumber == null || oldTraceNumber.trim().equals("")){
    			throw new Exception(bundle.getString("MSG_MIS_POS_REPRINT_CANCEL"));
			}
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, reprintCode);			
			// The input is written as typed into the 6-byte reserved6 field at offset 50; trim()
			// was used only for the blank check, so surrounding spaces are sent.
			requestBuffer.setStringAt(this.reserved6Offset, oldTraceNumber);		
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 	   		
			
			jn.setRetVal(Type.INT);
            bringWindowToFront("ums110211");
			jn.invoke();
			
			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				if (responseCode.equals("00")){
					return true;   
				}else{
					throw new Exception(readString(errorMsgOffset,errorMsgLength));       			
				}
			}else{
            	throw new Exception(bundle.getString("MSG_MIS_REPRINT_FAILUER"));
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
        
        } finally {
			try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
				
			} catch (NativeException e) {
				ExceptionFormat.format(e, errorMessage);
				return false;
			}
        }
		return false;
	}

	/**
	 * Sends the same reprintCode "04" as reprintAppointed but leaves reserved6 at "000000", which
	 * is the only difference between the two requests.
	 */
	@Override
	public boolean reprintLast(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {   
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, reprintCode);			
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 	   		
			
			jn.setRetVal(Type.INT);
            bringWindowToFront("ums110211");
			jn.invoke();
			
			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				if (responseCode.equals("00")){
					return true;   
				}else{
					throw new Exception(readString(errorMsgOffset,errorMsgLength));      			
				}
			}else{
            	throw new Exception(bundle.getString("MSG_MIS_REPRINT_FAILUER"));
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
        
        } finally {
			try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
				
			} catch (NativeException e) {
				ExceptionFormat.format(e, errorMessage);
				return false;
			}
        }
		return false;
	}

	/**
	 * Sends reprintSettleCode "07"; unlike pay, no window search is started before the native
	 * call.
	 */
	@Override
	public boolean reprintLastsettleAccountsBill(
			HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {   
            
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, reprintSettleCode);			
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 	   		
			
			jn.setRetVal(Type.INT);
			// Invoked without bringWindowToFront, so no window is raised during this call.
			jn.invoke();
			
			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				if (responseCode.equals("00")){
					return true;   
				}else{
					throw new Exception(readString(errorMsgOffset,errorMsgLength));      			
				}
			}else{
            	throw new Exception(bundle.getString("MSG_MIS_REPRINT_FAILUER"));
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
        
        } finally {
			try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
				
			} catch (NativeException e) {
				ExceptionFormat.format(e, errorMessage);
				return false;
			}
        }
		return false;
	}

	/**
	 * Sends settleCode "06" and reports only whether the response code was "00"; like the
	 * settlement reprint, it starts no window search.
	 */
	@Override
	public boolean settleAccounts(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
				try {   
		            
					requestBuffer = newRequestBuffer();
					responseBuffer = newResponseBuffer();
					fillMachineAndSeller(misPos);
					requestBuffer.setStringAt(this.machineIdOffset, machineId);
					requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
					requestBuffer.setStringAt(this.txCodeOffset, settleCode);			
					JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
					
					jn.setParameter(0, requestBuffer); 
					jn.setParameter(1, responseBuffer); 	   		
					
					jn.setRetVal(Type.INT);
					jn.invoke();
					
					if(jn.getRetValAsInt()==0){
						responseCode = readString(responseCodeOffset,responseCodeLength);
						if (responseCode.equals("00")){
							return true;   
						}else{
							throw new Exception(readString(errorMsgOffset,errorMsgLength));         			
						}
					}else{
		            	throw new Exception(bundle.getString("MSG_MIS_SETTLE_ACCOUNTS_FAILUER"));
		            }
		        } catch (Exception e) {
		            ExceptionFormat.format(e, errorMessage);
		        
		        } finally {
					try {
			        	if (requestBuffer != null) {
							requestBuffer.dispose();
						}
						if(responseBuffer != null) {
							responseBuffer.dispose();
						}

					} catch (NativeException e) {
						ExceptionFormat.format(e, errorMessage);
						return false;
					}
		        }
		return false;
	}

	/**
	 * Sends signInCode "05" and returns true only for response code "00"; nothing from the
	 * response block is copied out.
	 */
	@Override
	public boolean signIn(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {    		
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, signInCode);			
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 	   		
			
			jn.setRetVal(Type.INT);
            bringWindowToFront("ums110211");
			jn.invoke();
			
			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				if (responseCode.equals("00")){
					return true;  
				}else{
					throw new Exception(readString(errorMsgOffset,errorMsgLength));        			
				}
			}else{
            	throw new Exception(bundle.getString("MSG_MIS_SIGNIN_FAILUER"));
            }
        } catch (Exception e) {
        	ExceptionFormat.format(e, errorMessage);
        } finally {
			try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
	        	
			} catch (NativeException e) {
					ExceptionFormat.format(e, errorMessage);
					return false;
			}
        }
		return false;
	}

	/**
	 * Sends signOutCode, which initCodes sets to the empty string, and starts no window search
	 * before the call.
	 */
	@Override
	public boolean signOut(HashMap<String, Object> misPos,
			VariantHolder<HashMap<String, Object>> response,
			VariantHolder<String> errorMessage) {
		try {    		
			requestBuffer = newRequestBuffer();
			responseBuffer = newResponseBuffer();
			fillMachineAndSeller(misPos);
			requestBuffer.setStringAt(this.machineIdOffset, machineId);
			requestBuffer.setStringAt(this.sellerNumOffset, sellerNum);
			requestBuffer.setStringAt(this.txCodeOffset, signOutCode);			
			JNative jn = new JNative("C:\\gmc\\posinf.dll","bank928");
			
			jn.setParameter(0, requestBuffer); 
			jn.setParameter(1, responseBuffer); 	   		
			
			jn.setRetVal(Type.INT);
			jn.invoke();
			
			if(jn.getRetValAsInt()==0){
				responseCode = readString(responseCodeOffset,responseCodeLength);
				if (responseCode.equals("00")){
					return true;    
				}else{
					throw new Exception(readString(errorMsgOffset,errorMsgLength));         			
				}
			}else{
            	throw new Exception(bundle.getString("MSG_MIS_SIGNOUT_FAILUER"));
            }
        } catch (Exception e) {
        	ExceptionFormat.format(e, errorMessage);
        } finally {
			try {
	        	if (requestBuffer != null) {
					requestBuffer.dispose();
				}
				if(responseBuffer != null) {
					responseBuffer.dispose();
				}
				
			} catch (NativeException e) {
				ExceptionFormat.format(e, errorMessage);
				return false;
			}
        }
		return false;
	}

	/**
	 * These getters report the flags set by loadProperties; the operation methods run whatever the
	 * flags say, so callers have to check them first.
	 */
	@Override
	public boolean canCancel() {
		return cancelAllowed;
	}

	@Override
	public boolean canPay() {
		return payAllowed;
	}

	@Override
	public boolean canQueryBalance() {
		return queryBalanceAllowed;
	}

	@Override
	public boolean canRefund() {
		return refundAllowed;
	}

	@Override
	public boolean canReprintAppointed() {
		return reprintAppointedAllowed;
	}

	@Override
	public boolean canReprintLast() {
		return reprintLastAllowed;
	}

	@Override
	public boolean canReprintLastsettleAccountsBill() {
		return reprintSettleAllowed;
	}

	@Override
	public boolean canSettleAccounts() {
		return settleAllowed;
	}

	@Override
	public boolean canSignIn() {
		return signInAllowed;
	}

	@Override
	public boolean canSignOut() {
		return signOutAllowed;
	}

	/**
	 * Reports the needPrint setting only; this class prints nothing itself.
	 */
	@Override
	public boolean needPrintBill() {
		return needPrint;
	}

}
