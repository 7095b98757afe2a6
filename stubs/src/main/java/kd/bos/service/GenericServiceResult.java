/*
 * Stand-in for the host platform: a service result with success, code, and message.
 */
package kd.bos.service;

public class GenericServiceResult<T> {

    private Boolean success;
    private String code;
    private String message;

    public GenericServiceResult(ResultCodeEnum codeEnum) {
        this.success = codeEnum.getSuccess();
        this.code = codeEnum.getCode();
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
