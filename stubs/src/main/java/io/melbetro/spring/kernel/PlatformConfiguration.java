/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.spring.kernel;

import java.io.IOException;
import java.io.InputStream;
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
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.web.filter.OncePerRequestFilter;

import tools.jackson.databind.DeserializationFeature;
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
      // A flag left out of the file is false
      JsonMapper mapper = JsonMapper.builder().disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES).build();
      return new InMemoryPlatform(mapper.readValue(in, PlatformData.class));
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

  /** Signs a bearer token in: its user, with a {@code SCOPE_} authority per scope. */
  @Bean
  public AuthenticationManager platformTokens(InMemoryPlatform platform) {
    return authentication -> platform.token(String.valueOf(authentication.getCredentials()))
                                     .map(token -> UsernamePasswordAuthenticationToken.authenticated(token.username(),
                                                                                                      null,
                                                                                                      token.scopes()
                                                                                                           .stream()
                                                                                                           .map(scope -> new SimpleGrantedAuthority("SCOPE_" + scope))
                                                                                                           .toList()))
                                     .orElseThrow(() -> new BadCredentialsException("Unknown token"));
  }

  /**
   * Sign-in: a request with a known bearer token runs as its user, any other answers 401. The upload endpoint checks its
   * own upload token.
   */
  @Bean
  public SecurityFilterChain platformSignIn(HttpSecurity http, AuthenticationManager platformTokens) throws Exception {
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
                   Authentication user;
                   try {
                     user = bearer == null ? null : platformTokens.authenticate(UsernamePasswordAuthenticationToken.unauthenticated(null, bearer));
                   } catch (AuthenticationException e) {
                     user = null;
                   }
                   if (user == null) {
                     chain.doFilter(request, response);
                     return;
                   }
                   SecurityContext context = SecurityContextHolder.createEmptyContext();
                   context.setAuthentication(user);
                   SecurityContextHolder.setContext(context);
                   ConversationState.setCurrent(new ConversationState(new Identity(user.getName())));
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
