/*
 * A plain holder for a section, key and value string triple.
 */
package com.elnelor.common;

class KeyValue{
    String section;
    String key;
    String value;
    
    KeyValue(){
    	
    }
}
