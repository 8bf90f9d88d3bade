/*
 * Wraps a single halt flag; the engine places new FactHalt(false) in its session as the global
 * "halt", and getHalt and isHalt both return it.
 */
package edu.melvatix.dasu.drools;

public class FactHalt extends FactTemplate{
    private static final long serialVersionUID = 1L;
    public Boolean halt = false;

    public FactHalt(){

    }

    public FactHalt(Boolean halt){
        this.halt = halt;
    }

    public Boolean getHalt() {
        return halt;
    }

    public void setHalt(Boolean halt) {
        this.halt = halt;
    }

    public Boolean isHalt(){
        return halt;
    }
}
