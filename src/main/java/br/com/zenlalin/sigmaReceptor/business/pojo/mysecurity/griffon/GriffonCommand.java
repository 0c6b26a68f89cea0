/*
 * Base for Griffon requests. getAsJson serializes the subclass with Jackson and wraps the result
 * as AppRequest beside the operation code; the code stays out of AppRequest because its private
 * field has no getter.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class GriffonCommand {
	
	private final int appOperation;
	
	GriffonCommand(int appOperation) {
		this.appOperation = appOperation;
	}
	
	@JsonIgnore
	public String getAsJson() throws Exception{
		return "{\"GriffonMobile\":{\"AppRequest\":" + getAppRequestJson() + ",\"AppOperation\":" + this.appOperation + "}}";
	}
	
	@JsonIgnore
	private String getAppRequestJson() throws Exception{
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writeValueAsString(this);
	}
	
}
