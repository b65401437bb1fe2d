/*
 * Connects to a Bluetooth printer over RFCOMM, identifies its model, and exchanges raw command
 * bytes with it. The connection lives in static fields, so every caller shares one socket, one
 * input stream and one output stream. btConnect must succeed before sendData, receiveData,
 * getStatus or initPrint can use those streams. btConnect asks the printer for diagnostic data,
 * checks the maker and model text, and records the model in printer_type. Every failed step, and
 * btClose itself, closes the streams and socket, nulls them and resets printer_type to -1.
 */
package com.renvevel.libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.UUID;

public class PrinterSDK {
	static String SDK_VERSION = "1.0.0";

	static OutputStream output = null;
	static InputStream input = null;
	static Calendar calendar = Calendar.getInstance();
	static ArrayAdapter<String> devices;
	static Intent serverIntent = null;
	static int printer_type = -1;

	/**
	 * Sent by btConnect; the reply is read into a buffer of CNT_DIAG_ALLINFO bytes.
	 */
	static byte[] cmd_diagnosticInfo = {0x1B, 0x5A};

	static int PRINTER_TYPE_SM121 = 0;
	static int PRINTER_TYPE_BLM80 = 1;
	static int PRINTER_TYPE_SM241 = 2;

	static byte CNT_DIAG_PRNNAME = 0;
	/**
	 * btConnect uses this as the length of the reply prefix it decodes as the maker and model
	 * text.
	 */
	static byte CNT_DIAG_FIRMVER = 22;
	static byte CNT_DIAG_LANGVER = 25;
	static byte CNT_DIAG_ALLINFO = 32;

	static byte[] CMD_INITPRN =   { 0x1B, 0x40 };

	static byte[] CMD_PRNSTATUS = { 0x1B, 0x76 };
	/**
	 * Union of the three masks below (0x04 | 0x08 | 0x40 = 0x4C), so getStatus decodes individual
	 * bits only when at least one of them is set.
	 */
	static byte MASK_STAT_CHKERROR = 0x4C;
	static byte MASK_STAT_NOPAPER = 0x04;
	static byte MASK_STAT_OVERTEMP = 0x08;
	static byte MASK_STAT_LOWBATT = 0x40;

	static byte[] CMD_VOLTTEMP    =  { 0x1B, 0x27 };
	static byte HEADTEMP_ZERODEG  =  0x20;
	static byte HEADTEMP_0X11     =  0x11;
	static byte HEADTEMP_CONV0X11 =  0x10;
	static byte HEADTEMP_0X13     =  0x12;
	static byte HEADTEMP_MINUS20  =  0x63;
	static byte BATTVOLT_ADDUNIT  =  0x20;

	/**
	 * Bit flags that getStatus ORs together; paper end plus low battery gives 1 | 4 = 5.
	 */
	static int STATUS_NORMAL = 0;
	static int STATUS_PAPER_END = 1;
	static int STATUS_TEMP_ERROR = 2;
	static int STATUS_LOW_BATTERY = 4;

	// ----- android ---------------------------
	static BluetoothAdapter btAdapter = null;
	static BluetoothDevice device = null;
	static BluetoothSocket socket = null;

	// ----- bluetooth list ------------------
	String[] strBtPrnAddrName;

	PrinterSDK() {}

	// -----------------------------------------------------------------------------------------
	// binary data send to printer via BT
	// send data whose length is identified by buffSize.
	// -----------------------------------------------------------------------------------------
	public static boolean sendData(byte[] sendBuff, int buffSize)
	{
		// Only the first buffSize bytes are written. A write exception, including one raised when
		// no stream is open, is printed and reported as false.
		if (buffSize <= 0) return false;
		try
		{
			output.write(sendBuff, 0, buffSize); 
			return true;
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			return false;
		} 
	}

	//	-----------------------------------------------------------------------------------------
	//	receive data from printer who calls the method via BT by android device.
	//	return data are stored in receiveBuff byte array.
	//	-----------------------------------------------------------------------------------------
	static public int receiveData(byte[] receiveBuff)
	{
		int buffSize = 0;
		try
		{
			// Checking available() first means the call returns 0 straight away instead of
			// blocking when nothing is pending. An exception gives -1.
			buffSize = input.available();
			if (buffSize == 0) return(buffSize);	// no data to receive
			buffSize = input.read(receiveBuff);		// get receive data
		}
		catch(Exception e)
		{
			e.printStackTrace();
			buffSize = -1;
		}
		return buffSize;	// get receive data
	}

	//	-----------------------------------------------------------------------------------------
	//	get printer status
	//
	//	Argument	none
	//
	//	Return:		bit01	: paper end
	//				bit02	: head temp. error
	//				bit03	: low battery
	//	-----------------------------------------------------------------------------------------
	public static int getStatus()
	{
		// Only the first byte of the reply is examined; the rest of the buffer is scratch space.
		byte[] recdat = new byte[16];
		int prnStatus;

		// send status command
		prnStatus = -1;
		try
		{
			output.write(CMD_PRNSTATUS, 0, CMD_PRNSTATUS.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return(prnStatus);
		}

		// get status data
		try
		{
			input.read(recdat);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return(prnStatus);
		}

		// check status byte
		prnStatus = STATUS_NORMAL;
		// Example: a status byte of 0x44 passes the 0x4C check, then matches the no-paper and
		// low-battery masks, giving 1 | 4 = 5.
		if ((recdat[0] & MASK_STAT_CHKERROR) != 0)	// check if error status is set.
		{
			if ((recdat[0] & MASK_STAT_NOPAPER) != 0)
			{
				prnStatus |= STATUS_PAPER_END;
			}
			if ((recdat[0] & MASK_STAT_OVERTEMP) != 0)
			{
				prnStatus |= STATUS_TEMP_ERROR;
			}
			if ((recdat[0] & MASK_STAT_LOWBATT) != 0)
			{
				prnStatus |= STATUS_LOW_BATTERY;
			}
		}

		return prnStatus;
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/**
	 * Returns true only for a printer whose maker is "SANEI" and whose model is one of the three
	 * known types. Whenever it returns false, the connection is closed.
	 */
	public static boolean btConnect(String strBtAddr)
	{
		UUID MY_UUID;
		byte[] recdat = new byte[CNT_DIAG_ALLINFO];
		int i;
		
		try
		{
			output = new ByteArrayOutputStream();
			btAdapter = BluetoothAdapter.getDefaultAdapter();
	    	// The well-known Serial Port Profile UUID, used to open a serial-style RFCOMM channel.
	    	MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	    	device = btAdapter.getRemoteDevice(strBtAddr);
	    	socket = device.createRfcommSocketToServiceRecord(MY_UUID);
		} 
		catch(IOException e) 
		{
			e.printStackTrace();
			// Each failure path calls btClose so the shared streams and socket are cleared and
			// printer_type returns to -1.
			btClose();
			return false;
		}

		try
		{
			socket.connect(); 
		} 
		catch(IOException e) 
		{
			e.printStackTrace();
			btClose();
			return false;
		}

		try {
			output = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			btClose();
			return false;
		}
		try {
			input  = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			btClose();
			return false;
		}

		// get printer diagnostic information 
		try {
			output.write(cmd_diagnosticInfo);
		} catch (IOException e) {
			e.printStackTrace();
			btClose();
			return false;
		}

		// get all of diagnostic data
		try {
			// A single read may return fewer than 32 bytes. Unfilled positions stay zero.
			input.read(recdat);
		} catch (IOException e) {
			e.printStackTrace();
			btClose();
			return false;
		}

		// extract printer model name and compare it to existing model name.
		String printer = null;
		try {
			byte full_diag[] = new byte[CNT_DIAG_FIRMVER];
	        for (i = 0; i<full_diag.length; i++) {
	            full_diag[i] = recdat[i];
	        }
	        printer = new String(full_diag,"UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			btClose();
			return false;
		}

		// check printer type string.
		if (printer.length() < 12) {
			btClose();
			return false;
		}
		String strBtMaker = printer.substring(0, 5);
		if (!strBtMaker.equals("SANEI")) {
			btClose();
			return false;
		}
		// Character 5 is skipped as a separator. The model name runs from index 6 up to the next
		// space or the end, so "SANEI SM1-21 ..." yields "SM1-21".
		String c, strBtName = "";
		for (i = 6; i<printer.length(); i++) {
			c = printer.substring(i, i+1);
			if (c.equals(" ")) break;
			strBtName += c;
		}
		// The recognised names map to types 0, 1 and 2. Any other name closes the connection.
		if      (strBtName.equals("SM1-21")) printer_type = PRINTER_TYPE_SM121;
		else if (strBtName.equals("BLM-80")) printer_type = PRINTER_TYPE_BLM80;
		else if (strBtName.equals("SM2-41")) printer_type = PRINTER_TYPE_SM241;
		else {
			btClose();
			return false;
		}
		return true;
	}

	public static boolean btClose()
	{
		boolean ret = true;
		// Reset first so getPrinterType reports -1 even if a close below throws.
		printer_type = -1;
		if (input != null)
		{
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		if (output != null)
		{
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		if (socket != null)
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
		}
        // All three close attempts are made and the fields are nulled regardless. The return value
        // is false if any close threw.
        input = null;
        output = null;
        socket = null;
        return ret;
	}

    public static boolean initPrint()
    {
    	try {
			// Writes the two-byte initialise command. Any exception, including one raised when
			// nothing is connected, gives false.
			output.write(CMD_INITPRN, 0, CMD_INITPRN.length);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	return true;
    }

    public static int getPrinterType()
    {
    	// Returns -1 when no printer is connected or identification failed, otherwise 0, 1 or 2.
    	return printer_type;
    }
}
