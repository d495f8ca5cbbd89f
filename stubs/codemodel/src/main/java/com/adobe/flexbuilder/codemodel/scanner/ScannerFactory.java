/*
 * Stand-in for the code model's scanner factory (the code model can't be had): a scanner that
 * weighs braces, and one that gives the tokens of possibly broken text.
 */
package com.adobe.flexbuilder.codemodel.scanner;

public class ScannerFactory
{
    public static class BalancingScanner
    {
        /** True if no brace is left open: every "{" outside strings and comments has its "}", or more. */
        public boolean areBracesBalancedOrOverbalanced(String text)
        {
            int depth = 0;
            for (ASScanner.Token token : ASScanner.scan(text))
            {
                if (token.is("{"))
                    depth++;
                else if (token.is("}"))
                    depth--;
            }
            return depth <= 0;
        }
    }

    public static class RepairingScanner
    {
        public IASToken[] getTokens(String text)
        {
            return ASScanner.scan(text).toArray(new IASToken[0]);
        }
    }

    public static BalancingScanner getBalancingScanner()
    {
        return new BalancingScanner();
    }

    public static RepairingScanner getRepairingScanner()
    {
        return new RepairingScanner();
    }
}
