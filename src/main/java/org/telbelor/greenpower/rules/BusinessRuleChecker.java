/*
 * Static helpers that AND together the results of business rules, treating a null rule as
 * fulfilled.
 */
package org.telbelor.greenpower.rules;

public class BusinessRuleChecker {
	public static boolean isAllFulFilled(BusinessRuleAbs[] rules) {
        boolean rulesOk = true;
        for(BusinessRuleAbs rule: rules) {
            // Every non-null rule is evaluated even after one has failed, and an empty array
            // returns true.
            if (rule != null)
                rulesOk &= rule.isFullfilled();
        }
       
        return rulesOk;
    }
	
	public static boolean isFulfilled(BusinessRuleAbs rule) {
		boolean rulesOk = true;
		if (rule != null)
			rulesOk &= rule.isFullfilled();
        
        return rulesOk;		
	}
}
