/*
 * Builds the byte frames sent to a device, either as shared fixed arrays or as new arrays from the
 * static builder methods. Every frame starts with 0xFF and then 0xAA, or 0xAB when the frame is
 * longer than 255 bytes. Byte 2 holds the total length (only its low 8 bits for long frames), byte
 * 3 a category and byte 4 an id within that category. Multi-byte fields are written with
 * BitConverter at fixed offsets over zero placeholders. Frames end with 0x55, except serial-flash
 * write blocks, which end in a CRC byte; flash writes are split into 256-byte chunks, one frame
 * each.
 */
package com.jalmeno.n3.Command;

import android.graphics.RectF;

import com.jalmeno.classes.Ver;
import com.jalmeno.device.classes.NejeSetting;
import com.jalmeno.device.classes.NejeWorkData;
import com.jalmeno.tools.BitConverter;
import com.jalmeno.tools.CRC32_Helper;

import java.util.ArrayList;
import java.util.List;

public class Commands {

	/**
	 * Read each time a frame is built and placed in every reserved slot; it is static and
	 * non-final, so any assignment changes all frames built afterwards, but not the fixed arrays
	 * already initialised.
	 */
	private static byte resv=0;
	/**
	 * Fixed frames like this are single shared array instances, so a caller that writes into one
	 * changes it for every later send.
	 */
	public static byte[] GetDeviceInfoLegency ={(byte)0xFF,(byte)0xaa, 8, 1, 1, 0x5a, (byte)0xa5, 0x55};

	//FF AA 08 10 00 01 00 55
	public static byte SYS_READ_INFO = 0x01;
	public static byte SYS_READ_INFO_EXTERN = 0x02;
	public static byte SYS_READ_INFO_DEBUG = 0x04;
	public static byte SYS_READ_APPS = 0x08;
	public static byte SYS_READ_FLAGS = 0x10;
	public static byte SYS_READ_ERROR_LOG = 0x20;
	/**
	 * PowerOn, PowerOff and Reboot differ only in byte 5 (1, 2, 3) under category 32 id 2;
	 * SwitchApp (id 1) and ResetFlag (id 4) use the same category.
	 */
	public static byte[] PowerOn = {(byte)0xFF, (byte) 0xAA, 8, 32, 2, 1, 0x00, 0x55};
	public static byte[] PowerOff = {(byte)0xFF, (byte) 0xAA, 8, 32, 2, 2, 0x00, 0x55};
	public static byte[] Reboot = {(byte)0xFF, (byte) 0xAA, 8, 32, 2, 3, 0x00, 0x55};

	/**
	 * Caller bytes go unchecked into offsets 3 to 5, so any category, id and argument pass through
	 * as given.
	 */
	public static byte[] Generate8ByteCommand(byte c1, byte c2, byte c3)
	{
		return new byte[]{(byte) 0xff, (byte) 0xAA, 8, c1, c2, c3, resv, 0x55};
	}

	/**
	 * Differs from SystemRead only at byte 4 (0 versus 1); with SYS_READ_INFO it yields FF AA 08
	 * 10 00 01 00 55, the frame noted above.
	 */
	public static byte[] SystemReadFactory(byte cmd)
	{
		return new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 16, 0, cmd, resv, 0x55};
	}

	public static byte[] SystemRead(byte cmd)
	{
		return new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 16, 1, cmd, resv, 0x55};
	}

	public static byte[] SwitchApp(byte area_id)
	{
		return new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 32, 1, area_id, resv, 0x55};
	}

	public static byte[] ResetFlag(byte flag_id)
	{
		return new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 32, 4, flag_id, resv, 0x55};
	}

	/**
	 * The 1 to 8 placeholders at offsets 8 to 15 are always overwritten by offset and size, each a
	 * 4-byte int in BitConverter's byte order.
	 */
	public static byte[] EraseFlash(int offset, int size)
	{
		byte[] cmd={(byte) 0xFF, (byte) 0xAA, (byte) 17 , (byte) 0x30, 1,resv,resv,resv, 1,2,3,4, 5,6,7,8,
				0x55};
		BitConverter.PutIntToBytesArray(offset, cmd, 8);
		BitConverter.PutIntToBytesArray(size, cmd, 12);
		return cmd;
	}

	/**
	 * Produces one 0x111-byte frame (16 header bytes, 256 payload bytes, terminator) per 256 bytes
	 * of data; empty data gives an empty list.
	 */
	public static List<byte[]> CreatWriteFlashCommands(byte[] data, int offset)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		int off;
		for (off=0;off<data.length;off+=0x100)
		{
			byte[] cmd= new byte[0x111];
			cmd[0]=(byte) 0xFF;
			cmd[1]=(byte) 0xAB; // long packet marker, total length exceeds 0xFF
			// 0x11 is the low byte of the 0x111 frame length.
			cmd[2]=0x11;
			cmd[3]=0x30;
			cmd[4]= 0x02;
			cmd[5]=resv;
			cmd[6]=resv;
			cmd[7]=resv;

			// Absolute target address per chunk, e.g. offset 0x1000 gives 0x1000, 0x1100, 0x1200
			// for successive chunks.
			BitConverter.PutIntToBytesArray(offset+off, cmd, 8);
			BitConverter.PutIntToBytesArray(0x100, cmd, 12);

			// Always copies a full 0x100 bytes, so data.length must be a multiple of 256 or the
			// last copy throws IndexOutOfBoundsException.
			System.arraycopy(data, off, cmd, 16, 0x100);
			cmd[0x110]=0x55;
			list.add(cmd);
		}
		return list;
	}

	/**
	 * Builds a 37-byte frame, id 3 under 0x30: flag at 7, index at 8, cur_ver at 9 to 11, three
	 * ints at 12 to 23, then the dfu, app, res and aux versions three bytes each at 24 to 35. Each
	 * version part is cast to one byte, keeping only its low 8 bits.
	 */
	public static byte[] SetApp(boolean block_erase,byte index, Ver cur_ver,
						 int offset, int size, int checksum,
						 Ver dfu_ver, Ver app_ver, Ver res_ver, Ver aux_ver)
	{
		byte[]cmd={(byte) 0xFF, (byte) 0xAA, (byte) 37, (byte) 0x30, 3,
				resv,resv,
				(byte) (block_erase ? 1: 0),index,
				(byte) cur_ver.Major,(byte) cur_ver.Minor,(byte) cur_ver.Revision,
				resv,0,0,0,
				0,0,0,0,
				0,0,0,0,
				(byte) dfu_ver.Major,(byte) dfu_ver.Minor,(byte) dfu_ver.Revision,
				(byte) app_ver.Major,(byte) app_ver.Minor,(byte) app_ver.Revision,

				(byte) res_ver.Major,(byte) res_ver.Minor,(byte) res_ver.Revision,
				(byte) aux_ver.Major,(byte) aux_ver.Minor,(byte) aux_ver.Revision,
				0x55};
		// The resv and zeros at 12 to 23 in the literal are placeholders that these three writes
		// fully replace.
		BitConverter.PutIntToBytesArray(offset, cmd, 12);
		BitConverter.PutIntToBytesArray(size, cmd, 16);
		BitConverter.PutIntToBytesArray(checksum, cmd, 20);


		return  cmd;

	}
	/**
	 * Builds a 149-byte frame: header, two zero ints at 8 and 12, the pattern 0 to 127 at 16 to
	 * 143, zeros at 144 to 147 and the terminator at 148. Since 149 fits in a byte, the 0xAA
	 * marker is used.
	 */
	public static byte[] CommunicationTest()
	{
		byte[] cmd=  new byte[149];
		cmd[0]=(byte) 0xFF;
		cmd[1]=(byte) 0xAA;
		cmd[2]=(byte) 149;
		cmd[3]=0x30;
		cmd[4]=0x04;
		cmd[5]=0x00;
		cmd[6]=0x00;
		cmd[7]=0x00;
		cmd[148]=0x55;
		BitConverter.PutIntToBytesArray(0, cmd, 8);
		BitConverter.PutIntToBytesArray(0, cmd, 12);
		for (int i=0;i<128;i++ )
		{
			cmd[16+i]=(byte) i;
		}
		return  cmd;
	}


	/**
	 * Single-bit values passed as byte 5 of NejeRead, whose frames use category 0x50.
	 */
	public static byte NEJE_READ_DEVICE_INFO = 0x01;
	public static byte NEJE_READ_WORK_STATUS = 0x02;
	public static byte NEJE_READ_WORK_PROG = 0x04;
	public static byte NEJE_READ_HEADER_LAYER = 0x08;
	public static byte NEJE_READ_DEVICE_SETTING = 0x10;
	public static byte NEJE_READ_LASER_INFO = 0x20;
	public static byte[] NejeRead( byte cmd )
	{
		return new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 0x50, 1, cmd, resv, 0x55};
	}

	/**
	 * These four frames differ only in byte 5 (0 to 3) under category 0x60 id 1; the following
	 * builders use ids 2 to 6 of the same category.
	 */
	public static byte[] cmdPause = new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 0x60, 1, 0, 0, 0x55};
	public static byte[] cmdStart = new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 0x60, 1, 1, 0, 0x55};
	public static byte[] cmdIdle = new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 0x60, 1, 2, 0, 0x55};
	public static byte[] cmdUnlock = new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 0x60, 1, 3, 0, 0x55};

	public static byte[] NejeNewSetting(byte update_mask,NejeSetting s )
	{
		// The literal has 51 elements matching the length byte: zeros and resv at 7 to 49 are
		// placeholders, partly overwritten below, and byte 50 is the terminator.
		byte[] cmd= new byte[]{(byte) 0xFF, (byte) 0xAA, 51, 0x60, 2,update_mask,resv,
				0,
				0,0,0,0,
				0,0,0,0,
				0,0,0,0,
				0,0,0,0,

				0,0,0,0,
				0,0,0,0,
				0,0,0,0,
				0,0,0,0,
				0,0,0,0,
				resv,resv, 0,0,0,0,
				0x55};

		BitConverter.PutByteToBytesArray(s.senseLevel, cmd, 7);    // 7 sense_level
		BitConverter.PutFloatToBytesArray(  s.weakLevel, cmd, 8);  // 8 weak Level
		BitConverter.PutFloatToBytesArray(  s.max_rate_x, cmd, 12);  //12 max_rate_x
		BitConverter.PutFloatToBytesArray(  s.max_rate_y, cmd, 16);  //16 max_rate_y
		BitConverter.PutFloatToBytesArray(  s.acc_x, cmd, 20);        //20 acc_x
		BitConverter.PutFloatToBytesArray(  s.acc_y, cmd, 24);       //24 acc_y
		BitConverter.PutFloatToBytesArray(  s.max_travel_x, cmd, 28);        //28 max_travel_x
		BitConverter.PutFloatToBytesArray(  s.max_travel_y, cmd, 32);       //32 max_travel_y
		BitConverter.PutFloatToBytesArray(  s.parking_pos_x, cmd, 36);  //36 parking_x
		BitConverter.PutFloatToBytesArray(  s.parking_pos_y, cmd, 40);  //40 parking_y
		BitConverter.PutByteToBytesArray(  s.m7_rule, cmd, 44);  //44  m7_rule
		BitConverter.PutByteToBytesArray(  s.m8_rule, cmd, 45);  //45  m8_rule
		BitConverter.PutShortToBytesArray( s.m7_delay_off, cmd, 46); //46 m7_delay_off
		BitConverter.PutShortToBytesArray( s.m8_delay_off, cmd, 48); //48 m8_delay_off
		return cmd;
	}

	/**
	 * In the 73-byte frame, bytes 20 to 23, 44 to 51 and 54 to 55 are never written and stay zero;
	 * the layer index goes at 5.
	 */
	public static byte[] NejeSetLayer(byte index, NejeWorkData.Layer l) //Set work program
	{
		byte[] cmd= new byte[73];
		cmd[0]=(byte) 0xFF;
		cmd[1]=(byte) 0xAA;
		cmd[2]=73;
		cmd[3]=0x60;
		cmd[4]=3;
		cmd[5]=index;
		cmd[6]=resv;
		cmd[7]=resv;
		cmd[72]=0x55;

		BitConverter.PutByteToBytesArray( l.ver,  cmd,8);        //ver
		BitConverter.PutByteToBytesArray( l.type,  cmd,9);        //type
		BitConverter.PutByteToBytesArray( l.repeat_count,  cmd,10); //repeat_count
		BitConverter.PutByteToBytesArray( l.m7m8,  cmd,11);        //aux
		BitConverter.PutIntToBytesArray( l.addr,  cmd,12);             //param_addr
		BitConverter.PutIntToBytesArray( l.length,  cmd,16);      //length

		BitConverter.PutFloatToBytesArray( l.feed,  cmd,24);       //feed
		BitConverter.PutFloatToBytesArray( l.feed_ovrd,  cmd,28);       //feed_ovrd
		BitConverter.PutFloatToBytesArray( l.pwm,  cmd,32);            //pwm
		BitConverter.PutFloatToBytesArray( l.pwm_ovrd,  cmd,36);       //pwm_ovrd
		BitConverter.PutFloatToBytesArray( l.pixel_size,  cmd,40);  //pixel_size

		BitConverter.PutShortToBytesArray( l.image_stride,  cmd,52);
		BitConverter.PutFloatToBytesArray( l.prew_x,  cmd,56);
		BitConverter.PutFloatToBytesArray( l.prew_y,  cmd,60);
		BitConverter.PutFloatToBytesArray( l.prew_w,  cmd,64);
		BitConverter.PutFloatToBytesArray( l.prew_h,  cmd,68);

		return cmd;
	}

	/**
	 * The cmd argument is placed at byte 6 and sub_param at 7, while byte 5 is a literal 0 rather
	 * than resv.
	 */
	public static  byte[] NejeLocation(byte cmd,float x,float y, float w, float h, float fd, byte sub_param)
	{

		byte[] rdata=new byte[]{(byte)0xFF,(byte)0xAA,	/* header */
				29,		                    /* total length */
				0x60,			                /* category */
				4,				/* id */
				0,				/* source id */
				cmd,				/* sub command id */
				sub_param,				/* sub param */
				0,0,0,0,	/*8  x */
				0,0,0,0,    /*12 y */
				0,0,0,0,	/*16 w*/
				0,0,0,0,	/*20 h*/
				0,0,0,0,	/*24 speed*/
				(byte)0x55
		};
		BitConverter.PutFloatToBytesArray( x,  rdata,8 );                /*8  x */
		BitConverter.PutFloatToBytesArray( y,  rdata,12 );
		BitConverter.PutFloatToBytesArray( w,  rdata,16 );
		BitConverter.PutFloatToBytesArray( h,  rdata,20 );
		BitConverter.PutFloatToBytesArray( fd,  rdata,24 );

		return rdata;
	}

	public static  byte[] NejeHoming()
	{
		return new byte[]{(byte)0xFF,(byte)0xAA,8,0x60,5,0x01,resv,0x55 };  //FF AA 08 60 05 01
	}

	/**
	 * Builds a 33-byte frame with id 6 and byte 5 set to 1: power_tx at 7, then six floats x, y,
	 * a, b, w, h at 8 to 31 and the terminator at 32.
	 */
	public static  byte[] NejeMotorTest(byte power_tx, float x, float y, float a, float b ,float w , float h)
	{

		byte[] rdata=new byte[]{(byte)0xFF,(byte)0xAA,
				33,
				0x60,
				6,
				0x01,
				resv,//6
				power_tx,//7
				0,0,0,0,//8
				0,0,0,0,//12
				0,0,0,0,//16
				0,0,0,0,//20
				0,0,0,0,//24
				0,0,0,0,//28

				(byte)0x55
		};

			BitConverter.PutFloatToBytesArray(x, rdata,8);
			BitConverter.PutFloatToBytesArray(y, rdata,12);
			BitConverter.PutFloatToBytesArray(a, rdata,16);
			BitConverter.PutFloatToBytesArray(b, rdata,20);
			BitConverter.PutFloatToBytesArray(w, rdata,24);
			BitConverter.PutFloatToBytesArray(h, rdata,28);
		return rdata;
	}

	/**
	 * Shares id 6 with NejeMotorTest and is told apart by byte 5 = 2; the float goes at 8 to 11,
	 * b1 to b6 at 12 to 17 and the terminator at 18.
	 */
	public static  byte[] NejePeriphControl(byte mode, float value, byte b1, byte b2,byte b3 ,byte b4 , byte b5, byte b6)
	{

		byte[] rdata=new byte[]{(byte)0xFF,(byte)0xAA,
				19,
				0x60,
				6,
				0x02,
				resv,                 //6
				mode,               //7
				0,0,0,0,            //8
				0,0,0,0,0,0,        //12
				0x55
		};
		BitConverter.PutFloatToBytesArray(value, rdata,8);
		rdata[8+4]=b1;
		rdata[8+4+1]=b2;
		rdata[8+4+2]=b3;
		rdata[8+4+3]=b4;
		rdata[8+4+4]=b5;
		rdata[8+4+5]=b6;

		return rdata;
	}

	/**
	 * The rectangle is sent as left, top, width() and height(), so RectF(10, 20, 110, 70) sends
	 * 10, 20, 100, 50.
	 */
	public static  byte[] NejeFlashErase(byte mode, byte px, byte py, byte pw , int offset, RectF r , float fd)
	{
		byte[] rdata=new byte[]{(byte)0xFF,(byte)0xAA,
				37, 		/*2 total length*/
				0x70,			           /*3 category */
				0x01,				/* 4 command id */
				resv,				/*5 source id */
				resv,				/* 6 handle */
				mode,				/* 7 mode */
				px,				/* 8 px */
				py,				/*9 py*/
				pw,				/* 10 pw */
				resv,
				0,0,0,0,        /*12  offset */
				0,0,0,0,    /*16 x */
				0,0,0,0,	/*20 y*/
				0,0,0,0,	/*24 w*/
				0,0,0,0,	/*28 h*/
				0,0,0,0,	/*32 feed*/
				(byte)0x55
		};
		BitConverter.PutIntToBytesArray(offset, rdata,12);                /*12 offset */
		BitConverter.PutFloatToBytesArray(r.left, rdata,16);                /*16 x */
		BitConverter.PutFloatToBytesArray(r.top, rdata,20);
		BitConverter.PutFloatToBytesArray(r.width(), rdata,24);
		BitConverter.PutFloatToBytesArray(r.height(), rdata,28);

		BitConverter.PutFloatToBytesArray(fd, rdata,32);
		return rdata;
	}

	/**
	 * Splits data into segments of at most 256 bytes; count is the rounded-up segment number, e.g.
	 * 600 bytes gives 3 segments of 256, 256 and 88 at offset, offset+256 and offset+512. Empty
	 * data gives an empty list.
	 */
	public static ArrayList<byte[]> CreatWriteSFlashCommands(byte[] data, int offset)
	{
		int size =256;
		int count = (data.length + size - 1)/ size;
		ArrayList<byte[]> list = new ArrayList<byte[]>(count);

		int processed_offset = 0;
		while(processed_offset< data.length){
			int left = data.length - processed_offset;
			int seg_size = left>size? size : left;
			// 16 header bytes plus payload plus 5 tail bytes: a 256-byte segment makes 277 bytes,
			// an 88-byte one makes 109. The 4 bytes between the payload and the CRC slot stay
			// zero.
			int block_size =seg_size + 18 + 3 ;
			byte[] rdata = new byte [block_size];
			rdata[0]=(byte)0xFF;
			// 277 exceeds 255, so it gets 0xAB and byte 2 becomes (byte)277 = 21; 109 gets 0xAA
			// and 109.
			rdata[1]= (block_size<=0xff) ? (byte)0xAA:(byte)0xAB;
			rdata[2] = (byte)block_size;
			rdata[3]= 0x70;
			rdata[4]= 0x03;
			rdata[5]=resv;
			rdata[6]=resv;
			rdata[7]=resv;
			BitConverter.PutIntToBytesArray(processed_offset+offset, rdata,8); //offset
			BitConverter.PutIntToBytesArray(seg_size,rdata,12); //payload_size .
			for(int i=0; i< seg_size; i++)
			{
				rdata[16+i] = data[i+ processed_offset];
			}
			// Every byte before the last must be filled before the CRC call, which reads the block
			// from index 1 with block_size-2 as its second argument.
			processed_offset += seg_size;

			// low byte of the CRC32 goes into the last byte of the block
			int crc32 = CRC32_Helper.CRC32( rdata, 1, block_size-2);
			rdata[block_size-1] =(byte) crc32;
			list.add(rdata);

		}


		return list;
	}

	/**
	 * Builds a 9-byte frame: block_id as a short at 6 and 7, terminator at 8.
	 */
	public static  byte[] NejeReadFlashSendProg(short block_id)
	{
		byte[] rdata=new byte[]{(byte)0xFF,(byte)0xAA,
				9,
				0x70,			           /*3 category */
				0x04,				/* 4 command id */
				resv,				/*5 source id */
				0,0,                /*6 block_id */
				(byte)0x55
		};
		BitConverter.PutShortToBytesArray(block_id, rdata,6);                /*6 block_id */

		return rdata;
	}

	/**
	 * Bytes 6 and 7 stay zero; addr fills 8 to 11, size 12 to 15, and the terminator sits at 16.
	 */
	public static  byte[] NejeFlashTest(int addr, int size)
	{
		byte[] rdata=new byte[]{(byte)0xFF,(byte)0xAA,
				17,
				0x70,			           /*3 category */
				0x05,				/* 4 command id */
				resv,				/*5 source id */
				0,0,
				0,0,0,0,            /*8 addr */
				0,0,0,0,            /*12 size */
				(byte)0x55
		};
		BitConverter.PutIntToBytesArray(addr, rdata,8);                /*8 addr */
		BitConverter.PutIntToBytesArray(size, rdata,12);                /*12 size */


		return rdata;
	}
}
