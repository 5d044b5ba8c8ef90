package com.inet.http.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Host stand-in: the filter in front of all requests that wraps each in a {@link PreviewHttpServletRequest}, so
 * the start of the body can be looked at before it is read.
 */
public class UploadLimitFilter implements Filter
{

    /**
     * The most bytes of the body that the preview holds.
     */
    public static final int PREVIEW_SIZE = 64 * 1024;

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        if( request instanceof HttpServletRequest )
        {
            request = new PreviewHttpServletRequest( (HttpServletRequest)request );
        }
        chain.doFilter( request, response );
    }

    /**
     * A request whose body can be previewed: {@link #getDataPreview()} reads the first bytes of the body, and the
     * body can still be read in full afterwards.
     */
    public static class PreviewHttpServletRequest extends HttpServletRequestWrapper
    {

        private byte[] preview;

        private ServletInputStream stream;

        /**
         * Wraps a request.
         * @param request the request
         */
        public PreviewHttpServletRequest( HttpServletRequest request )
        {
            super( request );
        }

        /**
         * Returns the first bytes of the body (at most {@link UploadLimitFilter#PREVIEW_SIZE}); the body is read
         * for it on the first call.
         * @return the bytes, empty if there is no body
         * @throws IOException if the body can't be read
         */
        public synchronized byte[] getDataPreview() throws IOException
        {
            if( preview == null )
            {
                preview = super.getInputStream().readNBytes( PREVIEW_SIZE );
            }
            return preview.clone();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized ServletInputStream getInputStream() throws IOException
        {
            if( preview == null )
            {
                return super.getInputStream();
            }
            if( stream == null )
            {
                ServletInputStream rest = super.getInputStream();
                InputStream all = new SequenceInputStream( new ByteArrayInputStream( preview ), rest );
                stream = new ServletInputStream()
                {

                    private boolean finished;

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int read() throws IOException
                    {
                        int b = all.read();
                        finished = b < 0;
                        return b;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int read( byte[] buffer, int offset, int length ) throws IOException
                    {
                        int count = all.read( buffer, offset, length );
                        finished = count < 0;
                        return count;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean isFinished()
                    {
                        return finished;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean isReady()
                    {
                        return true;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void setReadListener( ReadListener listener )
                    {
                        throw new IllegalStateException( "Only blocking reads" );
                    }
                };
            }
            return stream;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BufferedReader getReader() throws IOException
        {
            if( preview == null )
            {
                return super.getReader();
            }
            String encoding = getCharacterEncoding();
            Charset charset = encoding != null ? Charset.forName( encoding ) : StandardCharsets.UTF_8;
            return new BufferedReader( new InputStreamReader( getInputStream(), charset ) );
        }
    }
}
