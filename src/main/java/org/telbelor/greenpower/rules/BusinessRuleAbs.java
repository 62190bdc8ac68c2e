package org.telbelor.greenpower.rules;

/**
 * Base for one yes/no condition; subclasses read their inputs only when isFullfilled is called.
 */
public abstract class BusinessRuleAbs {
    /**
    *
    * @return true if the business rule is fulfilled (ok) and false otherwise
    */
    
    protected abstract boolean isFullfilled();
}
