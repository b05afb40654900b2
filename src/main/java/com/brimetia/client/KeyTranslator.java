package com.brimetia.client;

/**
 * Maps key codes to virtual-key values, tracking shift and alt state between calls. Result: low
 * byte is the key, plus ShiftCode and AltCode flags.
 */
public class KeyTranslator {
	public static final int KeyMask       = 0x000000FF;
	public static final int ShiftCode	  = 0x00000100;
	public static final int AltCode	      = 0x00000200;
	public static final int OnlyDownEvent = 0x00000400;
	
	private boolean shiftState;
	private boolean altState;
	private int[] vk;
	
	public KeyTranslator() {
		
		this.shiftState = false;
		this.altState = false;		
		// Table covers key codes 0 to 83; -1 marks codes with no mapping.
		this.vk = new int[84];

		for(int i = 0; i < 84; i++)
			vk[i] = -1;
		
		vk[29] = 0x41;//='A';
		vk[30] = 0x42;//='B';
		vk[31] = 0x43;//='C';
		vk[32] = 0x44;//='D';
		vk[33] = 0x45;//='E';
		vk[34] = 0x46;//='F';
		vk[35] = 0x47;//='G';
		vk[36] = 0x48;//='H';
		vk[37] = 0x49;//='I';
		vk[38] = 0x4a;//='J';
		vk[39] = 0x4b;//='K';
		vk[40] = 0x4c;//='L';
		vk[41] = 0x4d;//='M';
		vk[42] = 0x4e;//='N';
		vk[43] = 0x4f;//='O';
		vk[44] = 0x50;//='P';
		vk[45] = 0x51;//='Q';
		vk[46] = 0x52;//='R';
		vk[47] = 0x53;//='S';
		vk[48] = 0x54;//='T';
		vk[49] = 0x55;//='U';
		vk[50] = 0x56;//='V';
		vk[51] = 0x57;//='W';
		vk[52] = 0x58;//='X';
		vk[53] = 0x59;//='Y';
		vk[54] = 0x5a;//='Z';	
		
		vk[7]  = 0x30;//='0';
		vk[8]  = 0x31;//='1';
		vk[9]  = 0x32;//='2';
		vk[10] = 0x33;//='3';
		vk[11] = 0x34;//='4';
		vk[12] = 0x35;//='5';
		vk[13] = 0x36;//='6';
		vk[14] = 0x37;//='7';
		vk[15] = 0x38;//='8';
		vk[16] = 0x39;//='9';	
		
		vk[21] = 0x25;//=VK_LEFT
		vk[22] = 0x27;//=VK_RIGHT
		vk[19] = 0x26;//=VK_UP
		vk[20] = 0x28;//=VK_DOWN
		
		// These zeros are overwritten below; the shift and alt slots end up as 0x54.
		vk[57] = 0;
		vk[58] = 0;
		vk[75] = 0xde;//=VK_quote
		vk[77] = 0x132;//=VK_@
		vk[73] = 0xdc;//=VK_\ 
		vk[55] = 0xbc;//=VK_<, ,
		vk[67] = 0x408;//=VK_DEL (back space)
		vk[66] = 0x0d;//=VK_RETURN
		vk[70] = 0xbb;//=VK_+
		vk[68] = 0xc0;//=VK_`
		vk[3]  = 0x24;//=VK_HOME
		vk[71] = 0xdb;//=VK_[
		vk[69] = 0xbd;//=VK_-
		vk[56] = 0xbe;//=VK_.
		vk[81] = 0x1bb;//=VK_=
		vk[18] = 0x133;//=VK_#
		vk[72] = 0xdd;//=VK_]		
		vk[74] = 0xba;//=VK_;		
		vk[59] = 0x54;//=VK_T
		vk[60] = 0x54;//=VK_T;		
		vk[57] = 0x54;//=VK_T;
		vk[58] = 0x54;//=VK_T;
		vk[76] = 0xbf;//=VK_/
		vk[62] = ' ';
		vk[17] = 0x138;//=VK_*
		vk[61] = 0x9;//=VK_TAB
	} 

	/**
	 * Shift and alt keys only update state and return -1. Alt special cases return values without
	 * modifier flags. Example: code 29 with shift down gives 0x41 | 0x100 = 0x141.
	 */
	public int getVK(int keyCode, boolean keyDown){
		
		if( ( keyCode == 59)||( keyCode == 60)){//shift keys
			this.shiftState = keyDown;
		}else if( ( keyCode == 57)||( keyCode == 58) ){//alt keys
			this.altState = keyDown;
		}else if((keyCode == 56 && shiftState == true) ){
			return 0x1ba;
		}else if((keyCode == 30 && altState == true) ){
			return 0xbe;
		}else if((keyCode == 42 && altState == true) ){
			return 0x1be;
		}else if((keyCode == 38)&& altState == true ){
			return 0x139;
		}else if((keyCode == 39)&& altState == true ){
			return 0x130;
		}else if((keyCode == 29)&& altState == true ){
			return 0x131;
		}else if((keyCode == 32)&& altState == true ){
			return 0x134;
		}else if((keyCode == 34)&& altState == true ){
			return 0x135;
		}else if((keyCode == 35)&& altState == true ){
			return 0x137;
		}else if((keyCode == 36)&& altState == true ){
			return 0x12f;
		}else{	
			// Negative key codes would throw here; only the upper bound is checked.
			if((keyCode < 84) && (this.vk[keyCode] != -1))
				return this.vk[keyCode] | (shiftState ? ShiftCode : 0) | (altState ? AltCode : 0);
		}
		
		return -1;
		
	}
}
