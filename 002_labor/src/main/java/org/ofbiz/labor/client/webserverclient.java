/*
 * Manual test entry point that calls the "hello" operation of a SOAP service through Apache Axis,
 * passing the current version "1.0" as the string parameter nowversion. It treats the string reply
 * as JSON, and prints each element of its "vers" array as "ver:content".
 */
package org.ofbiz.labor.client;

import java.net.URL;

import javax.xml.rpc.ParameterMode;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class webserverclient {
	public static void main(String[] args) {
	
	try {
		String version="1.0";
  		String endpoint = "http://update.example:8090/lztupdateweb/services/HelloWorldService";
        String operation = "hello";				
		Service service = new Service();
		Call call = (Call) service.createCall(); 
		call.setTargetEndpointAddress(new URL(endpoint));
		call.setOperationName(operation); 
		call.addParameter("nowversion",  Constants.XSD_STRING,   ParameterMode.IN);		
        call.setReturnType(Constants.XSD_STRING);  
        // The reply is expected to look like {"vers":[{"ver":"1.1","content":"..."}]}; for that
        // reply the loop prints "1.1:...".
        String xml = (String)call.invoke(new  Object[]{ version });
        System.out.println(xml);
        JSONObject jsonObj = JSONObject.fromObject(xml);
        JSONArray array = jsonObj.getJSONArray("vers");
        int size = array.size();
        for(int i=0;i<size;i++){
        	JSONObject obj = array.getJSONObject(i);
        	System.out.println(obj.getString("ver")+":"+obj.getString("content"));
        }
        
       
	} catch (Exception e) {
		e.printStackTrace();
	}

        
       
	}
}
