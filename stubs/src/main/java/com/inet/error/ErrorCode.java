package com.inet.error;

/**
 * Host stand-in: a code for a kind of error; also throws any exception without declaring it.
 */
public interface ErrorCode
{

    /**
     * Throws an exception as it is, also a checked one, without declaring it.
     * @param throwable the exception
     * @return never returns; the return type lets callers write {@code throw ErrorCode.throwAny( e )}
     */
    static RuntimeException throwAny( Throwable throwable )
    {
        throw ErrorCode.<RuntimeException> sneakyThrow( throwable );
    }

    /**
     * Throws the exception; the compiler takes it for an unchecked one.
     * @param throwable the exception
     * @param <T> the type the compiler sees
     * @return never returns
     * @throws T always
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> T sneakyThrow( Throwable throwable ) throws T
    {
        throw (T)throwable;
    }
}
