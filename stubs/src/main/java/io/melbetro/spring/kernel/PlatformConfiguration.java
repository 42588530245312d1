/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.spring.kernel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.cluster.ClusterNodeName;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.web.filter.OncePerRequestFilter;

import tools.jackson.databind.json.JsonMapper;

/**
 * The platform's services, sign-in and upload limits, as beans of the application that extends
 * {@link PortalApplicationContextInitializer}.
 */
@Configuration
public class PlatformConfiguration {

  @Bean
  public InMemoryPlatform inMemoryPlatform(@Value("${melbetro.platform.data:classpath:platform-data.json}") Resource data) throws IOException {
    try (InputStream in = data.getInputStream()) {
      return new InMemoryPlatform(JsonMapper.builder().build().readValue(in, PlatformData.class));
    }
  }

  @Bean
  public InMemoryUploadService inMemoryUploadService() throws IOException {
    return new InMemoryUploadService();
  }

  @Bean
  @ConditionalOnProperty("exo.cluster.node.name")
  public ClusterNodeName clusterNodeName(@Value("${exo.cluster.node.name}") String nodeName) {
    return () -> nodeName;
  }

  /** No size limit here: the upload token bounds each file. */
  @Bean
  public MultipartConfigElement multipartConfigElement() {
    return new MultipartConfigElement("", -1, -1, 0);
  }

  /**
   * Sign-in: a request's bearer token names a user and scopes; the request runs as that user. The upload endpoint checks
   * its own upload token.
   */
  @Bean
  public SecurityFilterChain platformSignIn(HttpSecurity http, InMemoryPlatform platform) throws Exception {
    return http.csrf(AbstractHttpConfigurer::disable)
               .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
               .authorizeHttpRequests(requests -> requests.dispatcherTypeMatchers(DispatcherType.ASYNC, DispatcherType.ERROR)
                                                          .permitAll()
                                                          .requestMatchers(HttpMethod.POST, "/portal/upload")
                                                          .permitAll()
                                                          .anyRequest()
                                                          .authenticated())
               .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
               .addFilterBefore(new OncePerRequestFilter() {
                 @Override
                 protected void doFilterInternal(HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 FilterChain chain) throws ServletException, IOException {
                   String bearer = StringUtils.removeStart(request.getHeader(HttpHeaders.AUTHORIZATION), "Bearer ");
                   PlatformData.Token token = bearer == null ? null : platform.token(bearer).orElse(null);
                   if (token == null) {
                     chain.doFilter(request, response);
                     return;
                   }
                   List<SimpleGrantedAuthority> scopes = token.scopes().stream().map(scope -> new SimpleGrantedAuthority("SCOPE_" + scope)).toList();
                   SecurityContext context = SecurityContextHolder.createEmptyContext();
                   context.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(token.username(), null, scopes));
                   SecurityContextHolder.setContext(context);
                   ConversationState.setCurrent(new ConversationState(new Identity(token.username())));
                   try {
                     chain.doFilter(request, response);
                   } finally {
                     ConversationState.setCurrent(null);
                   }
                 }
               }, AuthorizationFilter.class)
               .build();
  }
}
