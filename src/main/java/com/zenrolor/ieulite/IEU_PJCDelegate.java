/*
 * The IEU_PJCResult of every asynchronous command arrives through this one method.
 */
package com.zenrolor.ieulite;

/**
 * IEU_PJCDelegate interface
 * <p/>
 * delegate of IEU_PJC, given the result of each asynchronous command on the SDK handler
 */
public interface IEU_PJCDelegate {
    boolean didReceivePjcResult(IEU_PJCResult result);
}
